/*
 * The three phases of Speaker.status: engine starting, ready to speak, or unusable.
 */
package app.zonal.voice

enum class SpeakerStatus { Starting, Ready, Unavailable }
