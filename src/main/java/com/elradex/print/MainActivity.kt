/*
 * Drives a single screen that pairs the device with a backend and then shows the print agent's
 * status. Pairing input comes from the form fields, a scanned QR code or an incoming deep link. It
 * is sent off the main thread together with the printers Detector finds, and the response is
 * stored in Config before PrintAgentService is started. Afterwards render reads Config.paired and
 * the service's stateFlow to pick the visible card and fill in its text. It runs again on every
 * state emission and after creation, pairing and unpairing. Test printing and update checks report
 * through the same message field.
 */
package com.elradex.print

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.elradex.print.agent.Api
import com.elradex.print.agent.ApiException
import com.elradex.print.agent.Config
import com.elradex.print.agent.PairRequest
import com.elradex.print.agent.PairedPrinter
import com.elradex.print.agent.PrintAgentService
import com.elradex.print.agent.StatusRequest
import com.elradex.print.databinding.ActivityMainBinding
import com.elradex.print.printers.Detector
import com.elradex.print.printers.SunmiPrinter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date

/**
 * Single-screen host: pairing form until paired, then a live status view.
 */
class MainActivity : AppCompatActivity() {
  private lateinit var binding: ActivityMainBinding
  private lateinit var config: Config

  /**
   * The registration is made as a field so it exists before the activity starts; a cancelled scan
   * has null contents and is ignored, and text Uri.parse rejects becomes null, which applyPairUri
   * drops.
   */
  private val scan = registerForActivityResult(ScanContract()) { result ->
    val contents = result.contents ?: return@registerForActivityResult
    applyPairUri(runCatching { Uri.parse(contents) }.getOrNull())
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityMainBinding.inflate(layoutInflater)
    setContentView(binding.root)
    config = Config(this)

    binding.backend.setText(config.backend)
    binding.scan.setOnClickListener {
      scan.launch(
        ScanOptions()
          .setDesiredBarcodeFormats("QR_CODE")
          .setPrompt(getString(R.string.scan_prompt))
          .setBeepEnabled(false),
      )
    }
    binding.pair.setOnClickListener { pair() }
    binding.unpair.setOnClickListener {
      config.unpair()
      PrintAgentService.stop(this)
      render()
    }
    binding.testPrint.setOnClickListener { testPrint() }
    binding.battery.setOnClickListener { askIgnoreBattery() }
    binding.checkUpdate.setOnClickListener { checkForUpdate() }

    // Android 13+ asks for the notification permission at runtime.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      // The permission result is not read by this activity; pairing and printing go ahead either
      // way.
      requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    // A launch deep link is applied only after config and listeners exist, because applyPairUri
    // may call pair, which needs both.
    applyPairUri(intent?.data)

    // The service is the source of truth for the status view.
    lifecycleScope.launch { PrintAgentService.stateFlow.collect { render() } }

    // Config.paired persists, so an already paired device starts the service again on every
    // creation.
    if (config.paired) PrintAgentService.start(this)
    render()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Deep links delivered to an existing instance arrive here rather than in onCreate.
    applyPairUri(intent.data)
  }

  /** Handles `elradex://pair?shop=…&code=…`; pairs straight away when nothing is set up yet. */
  private fun applyPairUri(uri: Uri?) {
    // Any other scheme or host is ignored without a message.
    if (uri == null || uri.scheme != "elradex" || uri.host != "pair") return
    uri.getQueryParameter("shop")?.let { binding.shop.setText(it) }
    uri.getQueryParameter("code")?.let { binding.code.setText(it) }
    // Auto-pairing happens only while unpaired; on a paired device the link just fills the hidden
    // form fields.
    if (!config.paired && !binding.shop.text.isNullOrBlank() && !binding.code.text.isNullOrBlank()) {
      pair()
    }
  }

  private fun pair() {
    // The shop is lowercased before validation, so "My-Shop.MyShopify.com" is checked as
    // "my-shop.myshopify.com", while the code keeps its case.
    val shop = binding.shop.text.toString().trim().lowercase()
    val code = binding.code.text.toString().trim()
    val backend = binding.backend.text.toString().trim().ifBlank { BuildConfig.DEFAULT_BACKEND }
    // Both must match: "-shop.myshopify.com" fails because the first character must be a letter or
    // digit, and a code with a space fails the second pattern.
    if (!Regex("""^[a-z0-9][a-z0-9-]*\.myshopify\.com$""").matches(shop) ||
      !Regex("""^[A-Za-z0-9-]+$""").matches(code)
    ) {
      binding.message.text = getString(R.string.pair_invalid)
      return
    }
    // The backend is saved even if the request later fails.
    config.backend = backend
    // Disabling the button blocks a second concurrent pair until the finally block re-enables it.
    binding.pair.isEnabled = false
    binding.message.text = getString(R.string.pair_working)

    lifecycleScope.launch {
      try {
        val name = binding.name.text.toString().trim().ifBlank { null }
        val response = withContext(Dispatchers.IO) {
          // Printers are opened only to report what was detected, and the finally block closes
          // them whether the request succeeds or throws.
          val printers = Detector.printers(this@MainActivity)
          try {
            Api(config).pair(PairRequest(code, shop, name, device = Detector.device(), printers = printers.map { it.detected }))
          } finally {
            printers.forEach { runCatching { it.close() } }
          }
        }
        // Config is written only after a successful response, so a failed attempt leaves the
        // device unpaired.
        config.token = response.token
        config.shop = shop
        config.agentId = response.agentId
        config.pollIntervalMs = response.pollIntervalMs
        config.printers = response.printers.map { PairedPrinter(it.ref, it.id, it.storePrinterId) }
        binding.message.text = getString(R.string.pair_done, response.printers.size)
        PrintAgentService.start(this@MainActivity)
      } catch (e: ApiException) {
        binding.message.text =
          if (e.code == "pair.invalid") getString(R.string.pair_invalid_code)
          else getString(R.string.pair_failed, e.message ?: "")
      } catch (e: Exception) {
        binding.message.text = getString(R.string.pair_failed, e.message ?: "")
      } finally {
        binding.pair.isEnabled = true
        render()
      }
    }
  }

  private fun testPrint() {
    binding.message.text = getString(R.string.test_working)
    lifecycleScope.launch(Dispatchers.IO) {
      val printers = Detector.printers(this@MainActivity)
      // The job is the maker and model, the current date, then two blank lines, encoded as
      // ISO-8859-1, where unmappable characters are replaced.
      val job = buildString {
        append("${Build.MANUFACTURER} ${Build.MODEL}\n")
        append("${Date()}\n\n\n")
      }.toByteArray(Charsets.ISO_8859_1)

      // Each write is isolated, so one failing printer does not stop the others; each ref is
      // paired with an error message or null.
      val failures = printers.map { p ->
        p.ref to runCatching { p.write(job) }.exceptionOrNull()?.message
      }
      printers.forEach { runCatching { it.close() } }
      // The coroutine runs on IO, so the result is shown back on the main thread.
      withContext(Dispatchers.Main) {
        binding.message.text = if (failures.isEmpty()) getString(R.string.printers_none)
        else failures.joinToString("\n") { (ref, error) -> if (error == null) "$ref: OK" else "$ref: $error" }
      }
    }
  }

  private fun checkForUpdate() {
    binding.message.text = getString(R.string.pair_working)
    lifecycleScope.launch {
      val result = withContext(Dispatchers.IO) {
        runCatching {
          // The request carries the app version and no printers; any failure, network or API,
          // becomes a null response below.
          Api(config).status(StatusRequest(BuildConfig.VERSION_NAME, emptyList()))
        }
      }
      val response = result.getOrNull()
      if (response == null) {
        binding.message.text = getString(R.string.state_backend_error, "")
      } else if (response.updateAvailable && response.latestVersion != null &&
        !response.downloadUrl.isNullOrBlank()
      ) {
        binding.message.text = getString(R.string.update_available, response.latestVersion)
        runCatching {
          // Opens the download URL in whichever app handles ACTION_VIEW.
          startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(response.downloadUrl!!)))
        }.onFailure {
          binding.message.text = getString(R.string.update_available, response.latestVersion)
        }
      } else {
        binding.message.text = getString(R.string.up_to_date, BuildConfig.VERSION_NAME)
      }
    }
  }

  private fun askIgnoreBattery() {
    val pm = getSystemService(PowerManager::class.java)
    // Does nothing when the exemption is already granted; otherwise opens the system dialog for
    // this package.
    if (pm.isIgnoringBatteryOptimizations(packageName)) return
    startActivity(
      Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package:$packageName".toUri()),
    )
  }

  /**
   * Rebuilds the whole view from Config and the service state, so repeated calls are harmless.
   */
  fun render() {
    val paired = config.paired
    binding.pairCard.visibility = if (paired) View.GONE else View.VISIBLE
    binding.statusCard.visibility = if (paired) View.VISIBLE else View.GONE

    // Reads the flow's current value, so it always shows the latest state regardless of which
    // emission triggered the call.
    val s = PrintAgentService.stateFlow.value
    binding.state.text = if (paired) s.message.ifBlank { getString(R.string.state_starting) }
    else getString(R.string.state_not_paired)
    binding.shopLabel.text = getString(R.string.paired_with, config.shop ?: "")

    // With no printers reported, SunmiPrinter.lastFailure is appended when set, as a diagnosis.
    binding.printers.text = if (s.printers.isEmpty()) {
      val diagnosis = SunmiPrinter.lastFailure
      if (diagnosis == null) getString(R.string.printers_none)
      else "${getString(R.string.printers_none)}\n$diagnosis"
    } else {
      s.printers.joinToString("\n") { (ref, status) ->
        val raw = if (ref == "sunmi:builtin") SunmiPrinter.lastStateSeen?.let { " (state $it)" }
          ?: "" else ""
        ref + statusLabel(status) + raw
      }
    }

    val pm = getSystemService(PowerManager::class.java)
    // Rechecked on every render, so the button hides on the next render after the exemption is
    // granted.
    binding.battery.visibility =
      if (paired && !pm.isIgnoringBatteryOptimizations(packageName)) View.VISIBLE else View.GONE
  }

  /**
   * Any unrecognised status string falls back to the error label.
   */
  private fun statusLabel(status: String): String = when (status) {
    "offline" -> getString(R.string.st_offline)
    "ready" -> getString(R.string.st_ready)
    "no_paper" -> getString(R.string.st_no_paper)
    "cover_open" -> getString(R.string.st_cover_open)
    else -> getString(R.string.st_error)
  }
}
