package app.cache.db;

public interface ForumDialogListener {
    void onResult(int numb);
}
