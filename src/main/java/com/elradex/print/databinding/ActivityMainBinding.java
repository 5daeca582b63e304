/*
 * Wraps the views of the activity_main layout so callers get each widget as a typed field instead
 * of looking it up by id. Callers reach it through one of the two inflate methods, which build the
 * view tree, or through bind when the tree already exists; every path ends in bind. bind looks up
 * the eighteen child views in a fixed order and only constructs the object once every lookup has
 * succeeded. The first missing view stops the process with a NullPointerException naming that
 * view's resource id, so a partly filled binding is never returned.
 */
package com.elradex.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.elradex.print.R;

/**
 * View binding for the activity_main layout.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The inflated layout's top view; bind casts it to ScrollView, so the layout's root element must
   * be a ScrollView.
   */
  private final ScrollView rootView;

  /**
   * Each public field holds the child view whose id has the same name and is final, so it keeps
   * pointing at the same widget instance for the binding's whole life.
   */
  public final TextInputEditText backend;
  public final MaterialButton battery;
  public final MaterialButton checkUpdate;
  public final TextInputEditText code;
  public final MaterialButton installUpdate;
  public final TextView message;
  public final TextInputEditText name;
  public final MaterialButton pair;
  public final LinearLayout pairCard;
  public final TextView printers;
  public final MaterialButton scan;
  public final TextInputEditText shop;
  public final TextView shopLabel;
  public final TextView state;
  public final LinearLayout statusCard;
  public final MaterialButton testPrint;
  public final MaterialButton unpair;
  public final ProgressBar updateProgress;

  /**
   * Private so the only way to get an instance is through bind, which guarantees that no argument
   * is null.
   */
  private ActivityMainBinding(ScrollView rootView,
                              TextInputEditText backend,
                              MaterialButton battery,
                              MaterialButton checkUpdate,
                              TextInputEditText code,
                              MaterialButton installUpdate,
                              TextView message,
                              TextInputEditText name,
                              MaterialButton pair,
                              LinearLayout pairCard,
                              TextView printers,
                              MaterialButton scan,
                              TextInputEditText shop,
                              TextView shopLabel,
                              TextView state,
                              LinearLayout statusCard,
                              MaterialButton testPrint,
                              MaterialButton unpair,
                              ProgressBar updateProgress) {
    this.rootView = rootView;
    this.backend = backend;
    this.battery = battery;
    this.checkUpdate = checkUpdate;
    this.code = code;
    this.installUpdate = installUpdate;
    this.message = message;
    this.name = name;
    this.pair = pair;
    this.pairCard = pairCard;
    this.printers = printers;
    this.scan = scan;
    this.shop = shop;
    this.shopLabel = shopLabel;
    this.state = state;
    this.statusCard = statusCard;
    this.testPrint = testPrint;
    this.unpair = unpair;
    this.updateProgress = updateProgress;
  }

  /**
   * Returns the ScrollView passed to bind, giving callers the view to hand to setContentView or to
   * add to a container.
   */
  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the layout's root gets no layout params from a
   * container.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, because addView is called on it.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater,
                                            ViewGroup parent,
                                            boolean attachToParent) {
    // Inflating with attach set to false makes LayoutInflater return the layout's own root rather
    // than the parent, which bind needs. The parent is still passed so the root's layout params
    // are resolved against it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching by hand gives the same end result as inflating with attach set to true, while root
    // still refers to the inflated view.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on an already inflated tree, for example one created by a list adapter or a fragment.
   * Each lookup returns null when rootView has no child with that id, and the first missing child
   * ends the bind through fail.
   */
  public static ActivityMainBinding bind(View rootView) {
    // A single id variable is reused for every lookup so each failure branch can report the id
    // that was last looked up. For example, if the pair button is missing, getResourceName turns
    // R.id.pair into its full resource name for the exception message.
    int id = R.id.backend;
    TextInputEditText backend =
        ViewBindings.findChildViewById(rootView, id);
    // This check is repeated after every lookup. Because of that, at most one missing view is ever
    // reported, and it is the first one in this order.
    if (backend == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.battery;
    MaterialButton battery =
        ViewBindings.findChildViewById(rootView, id);
    if (battery == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.checkUpdate;
    MaterialButton checkUpdate =
        ViewBindings.findChildViewById(rootView, id);
    if (checkUpdate == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.code;
    TextInputEditText code =
        ViewBindings.findChildViewById(rootView, id);
    if (code == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.installUpdate;
    MaterialButton installUpdate =
        ViewBindings.findChildViewById(rootView, id);
    if (installUpdate == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.message;
    TextView message =
        ViewBindings.findChildViewById(rootView, id);
    if (message == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.name;
    TextInputEditText name =
        ViewBindings.findChildViewById(rootView, id);
    if (name == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.pair;
    MaterialButton pair =
        ViewBindings.findChildViewById(rootView, id);
    if (pair == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.pairCard;
    LinearLayout pairCard =
        ViewBindings.findChildViewById(rootView, id);
    if (pairCard == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.printers;
    TextView printers =
        ViewBindings.findChildViewById(rootView, id);
    if (printers == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.scan;
    MaterialButton scan =
        ViewBindings.findChildViewById(rootView, id);
    if (scan == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.shop;
    TextInputEditText shop =
        ViewBindings.findChildViewById(rootView, id);
    if (shop == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.shopLabel;
    TextView shopLabel =
        ViewBindings.findChildViewById(rootView, id);
    if (shopLabel == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.state;
    TextView state =
        ViewBindings.findChildViewById(rootView, id);
    if (state == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.statusCard;
    LinearLayout statusCard =
        ViewBindings.findChildViewById(rootView, id);
    if (statusCard == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.testPrint;
    MaterialButton testPrint =
        ViewBindings.findChildViewById(rootView, id);
    if (testPrint == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.unpair;
    MaterialButton unpair =
        ViewBindings.findChildViewById(rootView, id);
    if (unpair == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    id = R.id.updateProgress;
    ProgressBar updateProgress =
        ViewBindings.findChildViewById(rootView, id);
    if (updateProgress == null) {
      return fail(rootView.getResources().getResourceName(id));
    }

    // This point is reached only when all eighteen lookups succeeded. A ClassCastException is
    // thrown here if rootView is not a ScrollView.
    return new ActivityMainBinding((ScrollView) rootView,
        backend,
        battery,
        checkUpdate,
        code,
        installUpdate,
        message,
        name,
        pair,
        pairCard,
        printers,
        scan,
        shop,
        shopLabel,
        state,
        statusCard,
        testPrint,
        unpair,
        updateProgress);
  }

  /**
   * Declared to return the binding type so callers can write return fail(...) and satisfy the
   * compiler. It never returns normally, because it always throws.
   */
  private static ActivityMainBinding fail(String viewId) {
    throw new NullPointerException(
        "Missing required view with ID: " + viewId);
  }
}
