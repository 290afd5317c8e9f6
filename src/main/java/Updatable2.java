/** Constants only; see Constants. */
interface Updatable2 extends Constants {
}
