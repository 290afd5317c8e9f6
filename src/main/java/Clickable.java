/** Constants only; see Constants. */
interface Clickable extends Constants {
}
