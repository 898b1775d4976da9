// Stand-in for the maker's ev.mana.ondevice library: the MediaPipe inference backend choice.
package ev.mana.ondevice

enum class MediaPipeBackend { CPU }
