/*
 * One-method callback, onBottomReached, that receives an int position.
 */
package imox.condo.app.listeners;

public interface OnBottomRichListView {

	public void onBottomReached(int position);

}
