package com.elradex.print.printers

import android.util.Log
import java.io.IOException

/**
 * Real-time status принтера (DLE EOT, 10 04) — однобайтовый ответ на запрос,
 * поэтому требует канала, из которого ответ можно прочитать ([Link]).
 *
 * status-байт:   бит3 = offline.
 * offline-cause: бит2 = крышка открыта.
 * paper-sensor:  биты 5–6 = 11 → бумага кончилась.
 */
object RealTimeStatus {

    private const val TAG = "RealTimeStatus"

    /** Команды DLE EOT n. */
    val PRINTER_STATUS = byteArrayOf(0x10, 0x04, 0x01)
    val OFFLINE_CAUSE = byteArrayOf(0x10, 0x04, 0x02)
    val PAPER_SENSOR = byteArrayOf(0x10, 0x04, 0x04)

    /** Сколько ждём ответа. */
    const val ANSWER_MS = 600L

    /** Есть ли на [b] ответ: биты 0 и 7 равны 0, биты 1 и 4 равны 1. Иначе это обрезок или мусор. */
    fun isAnswer(b: Int): Boolean = b and 0x93 == 0x12

    /** Крышка открыта. */
    fun coverOpen(offlineCause: Int): Boolean = offlineCause and 0x04 != 0

    /** Принтер в состоянии offline. */
    fun offline(status: Int): Boolean = status and 0x08 != 0

    /** Бумага кончилась. */
    fun paperEnd(sensor: Int): Boolean = sensor and 0x60 == 0x60

    /** Принтер не принимает: кончилась бумага. */
    const val NO_PAPER = "no_paper"

    /** Крышка открыта. */
    const val COVER_OPEN = "cover_open"

    /**
     * Двусторонний канал к принтеру: команды пишем, ответы читаем.
     */
    interface Link {
        /** Выбросить то, что накопилось в канале до наших запросов. */
        @Throws(IOException::class)
        fun drain()

        /** Записать команду. */
        @Throws(IOException::class)
        fun send(bytes: ByteArray)

        /** Прочесть ответ или `null`, если не дождались. */
        @Throws(IOException::class, InterruptedException::class)
        fun answer(timeoutMs: Long): Int?
    }

    /** Причина отказа по offline-cause и paper-sensor, либо `null`. */
    fun verdict(offlineCause: Int?, sensor: Int?): String? = when {
        // If the offline cause is missing or fails the bit check, the paper reading is ignored and
        // printing goes ahead.
        offlineCause == null || !isAnswer(offlineCause) -> null
        // An open cover wins over the paper reading. The paper sensor is not even queried in that
        // case.
        coverOpen(offlineCause) -> COVER_OPEN
        // Both bits 5 and 6 must be set. 0x72 passes isAnswer (0x72 & 0x93 = 0x12) and reports
        // paper end.
        sensor != null && isAnswer(sensor) && paperEnd(sensor) -> NO_PAPER
        else -> null
    }

    /** Причина остаётся в силе, только если status-байт подтверждает offline. */
    fun confirmed(verdict: String?, status: Int?): String? = when {
        verdict == null -> null
        status == null || !isAnswer(status) -> null
        // Status 0x1A (0x12 | 0x08) keeps the verdict. 0x12 means online, so printing proceeds.
        offline(status) -> verdict
        else -> null
    }

    /**
     * Спрашивает состояние и возвращает причину, по которой печатать нельзя, либо `null`.
     * Если состояние прочитать не удалось, тоже `null` — печатаем.
     */
    fun ask(link: Link): String? {
        var result: String? = null
        try {
            link.drain()                // не путаем ответ сейчас с остатками прошлого обмена
            link.send(OFFLINE_CAUSE)
            val offline = link.answer(ANSWER_MS)
            // The paper query is sent only after a valid offline cause with the cover closed,
            // which saves a round trip.
            val paper = if (offline != null && isAnswer(offline) && !coverOpen(offline)) {
                link.send(PAPER_SENSOR)
                link.answer(ANSWER_MS)
            } else null
            val found = verdict(offline, paper)
            // The status byte is requested only when there is a verdict to confirm.
            val status = if (found != null) {
                link.send(PRINTER_STATUS)
                link.answer(ANSWER_MS)
            } else null
            val confirmedVerdict = confirmed(found, status)
            Log.i(
                TAG,
                "offline cause=${hex(offline)} paper sensor=${hex(paper)} status=${hex(status)} \u2192 ${confirmedVerdict ?: "print"}"
            )
            // The result is set only after the whole exchange. Any exception, timeout or
            // interruption leaves null, and printing goes ahead.
            result = confirmedVerdict
        } catch (e: Exception) {
            Log.i(TAG, "status not readable (${e.message}) \u2192 print")
        }
        return result
    }

    /**
     * A missing answer is logged as "none", and a byte as two upper-case hex digits.
     */
    private fun hex(b: Int?): String = b?.let { "%02X".format(it) } ?: "none"
}
