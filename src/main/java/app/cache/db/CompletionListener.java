/*
 * Completion callback for a Google Play services Task<Void> that takes no action; neither success
 * nor failure of the task is examined.
 */
package app.cache.db;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.zalronix.soaphandmade.RecipeActivity;

// Слушатель завершения задачи; результат не используется
public class CompletionListener implements OnCompleteListener<Void> {
	public void onComplete(Task<Void> task) {}
	public CompletionListener(RecipeActivity activity) {}
}
