/*
 * Declares one callback, onDialogResult, through which an implementer receives a single int.
 */
package app.cache.db;

public interface ForumDialogListener {
    void onDialogResult(int numb);
}
