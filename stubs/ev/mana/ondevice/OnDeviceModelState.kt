// Stand-in for the maker's ev.mana.ondevice library: download state of an on-device LLM model file.
package ev.mana.ondevice

sealed interface OnDeviceModelState {
    data object NotDownloaded : OnDeviceModelState
    /** fraction is null while the total size is unknown. */
    data class Downloading(val fraction: Double?) : OnDeviceModelState
    data object Ready : OnDeviceModelState
    data class Failed(val message: String) : OnDeviceModelState
}
