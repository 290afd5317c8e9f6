/** Constants only; see Constants. */
interface Resettable extends Constants {
}
