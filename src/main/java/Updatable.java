/** Constants only; see Constants. */
interface Updatable extends Constants {
}
