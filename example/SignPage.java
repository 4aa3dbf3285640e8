// Stand-in for the web page and the browser's Java plug-in that host the applet: it shows OnJSign in a window
// and does what the page's script does, then prints what signText gives back.
// java -cp "target/classes:target/lib/*" example/SignPage.java [--force-expired] [--base64] TEXT
import java.awt.Frame;
import java.util.Arrays;
import java.util.List;

import it.onit.OnJSign;

public class SignPage
{
	public static void main(String[] args)
	{
		final List<String> options = Arrays.asList(args);
		final OnJSign applet = new OnJSign();
		final Frame frame = new Frame("Firma digitale");
		frame.add(applet);
		frame.setSize(320, 120);
		frame.setVisible(true);
		applet.init();
		applet.start();
		if (options.contains("--force-expired")) applet.setForceExpiredCert(true);
		final String result = applet.signText(args[args.length - 1], options.contains("--base64"));
		if (result != null) System.out.println(result);
		else System.out.println("null, codice " + applet.getLastErrorCode() + ": " + applet.getLastErrorDescription());
		applet.stop();
		System.exit(0);
	}
}
