/*
 * Receives page up and page down button taps from the bars.
 */
package jp.ralvovik.v2.base;

public interface OnPageMoveListener {
    public void onPageUp();
    
    public void onPageDown();
}
