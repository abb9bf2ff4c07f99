package org.quatetix.library.views.slicenoodles;

/**
 * can use this class while the Noodles would corresponse to do something.
 *
 */
public interface SliceListener {

    /**
     * when the slice is start slide, this method would call.
     * @param position
     * @param movePosition
     */
    public void onSliceStart(int position, int movePosition);

    /**
     * when the slice is finish slide, will call this method
     * @param position
     * @param movePosition
     */
    public void onSliceFinish(int position, int movePosition);
}
