package app.cache.db;

import com.zalronix.soaphandmade.RecipeActivity;

// Слушатель завершения задачи; результат не используется
public class CompletionListener implements b.c.a.c.a.g.a_2<Void> {
	public void q(b.c.a.c.a.g.r<Void> task) {}
	public CompletionListener(RecipeActivity activity) {}
}
