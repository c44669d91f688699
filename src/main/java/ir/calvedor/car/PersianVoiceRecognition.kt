package ir.calvedor.car

import android.content.Context
import android.speech.SpeechRecognizer

/** True when a speech recognizer is present to take Persian (fa-IR) voice commands. */
internal fun Context.supportsPersianVoiceRecognition(): Boolean = SpeechRecognizer.isRecognitionAvailable(this)
