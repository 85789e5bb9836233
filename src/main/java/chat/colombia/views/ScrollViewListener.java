/*
 * Receives each scroll offset change of an ObservableScrollView, new and old.
 */
package chat.colombia.views;

public interface ScrollViewListener
{
	void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
}
