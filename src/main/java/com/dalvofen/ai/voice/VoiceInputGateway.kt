package com.dalvofen.ai.voice

interface VoiceInputGateway {
    fun start(listener: VoiceInputListener)
    fun stop()
    fun cancel()
}

interface VoiceInputListener {
    fun onListening()
    fun onTranscript(text: String, isFinal: Boolean)
    fun onCompleted()
    fun onError(message: String)
}

/** A source of audio frames; the gateway streams each frame to the speech socket. */
interface AudioRecorder {
    fun start(onFrame: (ByteArray) -> Unit, onError: () -> Unit)
    fun stop()
}
