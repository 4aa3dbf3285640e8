package it.onit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.Timer;

/** Answers the applet's option pane dialogs as a user would, in turn, and keeps their messages. */
final class Dialogs implements AutoCloseable
{
	/** The messages of the dialogs shown; the PIN dialog's is its title. */
	final List<String> messages = new CopyOnWriteArrayList<>();
	private final Deque<String> answers;
	private final Timer timer = new Timer(100, e -> answer());
	private JOptionPane seen;

	/** Each answer is the button to press; for the PIN dialog, it is the PIN to type before OK, or Cancel. */
	Dialogs(String... answers)
	{
		Locale.setDefault(Locale.ENGLISH);
		this.answers = new ArrayDeque<>(Arrays.asList(answers));
		timer.start();
	}

	private void answer()
	{
		for (Window window : Window.getWindows())
		{
			if (!(window instanceof JDialog) || !window.isShowing()) continue;
			final JOptionPane pane = all(window, JOptionPane.class).stream().findFirst().orElse(null);
			if (pane == null || pane.getValue() != JOptionPane.UNINITIALIZED_VALUE) continue;
			// A pane is answered on the tick after it shows: the dialog resets its value when its shown event comes.
			if (pane != seen)
			{
				seen = pane;
				continue;
			}
			final JPasswordField field = all(pane, JPasswordField.class).stream().findFirst().orElse(null);
			messages.add(field == null ? (String) pane.getMessage() : ((JDialog) window).getTitle());
			String answer = answers.isEmpty() ? "Cancel" : answers.poll();
			if (field != null && !answer.equals("Cancel"))
			{
				field.setText(answer);
				answer = "OK";
			}
			for (AbstractButton button : all(pane, AbstractButton.class))
				if (answer.equals(button.getText())) button.doClick();
			if (pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) pane.setValue(JOptionPane.CLOSED_OPTION);
		}
	}

	private static <T> List<T> all(Container container, Class<T> type)
	{
		final List<T> found = new ArrayList<>();
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component)) found.add(type.cast(component));
			if (component instanceof Container) found.addAll(all((Container) component, type));
		}
		return found;
	}

	@Override
	public void close()
	{
		timer.stop();
	}
}
