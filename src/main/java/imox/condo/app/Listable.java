/*
 * Contract for entries that expose a key and a display label.
 */
package imox.condo.app;

interface Listable {
    String getKey();
    String getLabel();
}
