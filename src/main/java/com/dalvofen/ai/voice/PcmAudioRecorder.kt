package com.dalvofen.ai.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Records the microphone as 16 kHz mono 16-bit PCM, read off the main thread in 100 ms frames. */
class PcmAudioRecorder(private val scope: CoroutineScope) : AudioRecorder {
    private var job: Job? = null

    // The caller checks RECORD_AUDIO before starting; a refusal still ends in onError.
    @SuppressLint("MissingPermission")
    override fun start(onFrame: (ByteArray) -> Unit, onError: () -> Unit) {
        stop()
        val record = try {
            val size = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING), FRAME_BYTES)
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, size).apply { startRecording() }
        } catch (_: Exception) {
            null
        }
        if (record?.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            record?.release()
            return onError()
        }
        job = scope.launch(Dispatchers.IO) {
            val frame = ByteArray(FRAME_BYTES)
            try {
                while (isActive) {
                    val read = record.read(frame, 0, frame.size)
                    if (read < 0) {
                        if (isActive) onError()
                        break
                    }
                    if (read > 0) onFrame(frame.copyOf(read))
                }
            } finally {
                // The microphone is released by the reading thread, once its last read returned.
                record.stop()
                record.release()
            }
        }
    }

    override fun stop() {
        job?.cancel()
        job = null
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        const val FRAME_BYTES = SAMPLE_RATE * 2 / 10
    }
}
