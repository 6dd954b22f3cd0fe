//
// Example host: does the part of the payment page and its browser for the
// applet. It hands the applet its codebase and parameters, shows it in a
// window and makes the page script's calls that it reads from standard input,
// one a line: Method|arg|arg|..., the last argument taking the rest of the line.
//
// xvfb-run -a java -cp target/classes example/SPSPage.java <codebase> Name=Value ...
//
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("removal")
public class SPSPage implements AppletStub
{
	private URL codeBase;
	private Map<String, String> parms = new HashMap<String, String>();
	private static PrintStream out = System.out;

	//
	// args: the codebase, then Name=Value for each parameter.
	//
	public
	SPSPage(String[] args) throws MalformedURLException
		{
		codeBase = new URL(args[0]);
		for (int i = 1; i < args.length; i++)
			parms.put(args[i].substring(0, args[i].indexOf("=")), args[i].substring(args[i].indexOf("=") + 1));
		}

	public boolean isActive() { return(true); }
	public URL getDocumentBase() { return(codeBase); }
	public URL getCodeBase() { return(codeBase); }
	public String getParameter(String csName) { return(parms.get(csName)); }
	public AppletContext getAppletContext() { return(null); }
	public void appletResize(int nWidth, int nHeight) { }

	public static void
	main(String[] args) throws Exception
		{
		SPS sps = new SPS();
		sps.setStub(new SPSPage(args));
		Frame window = new Frame("SPS");
		window.add(sps);
		window.setSize(330, 70);
		sps.init();
		sps.start();
		window.setVisible(true);

		//
		// The page script's calls; what the applet prints goes to its console, here stderr.
		//
		System.setOut(System.err);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String csLine;
		while ((csLine = in.readLine()) != null)
			try
				{
				call(sps, csLine);
				}
			catch (Exception e)
				{
				out.println("Error: " + csLine + ": " + (e.getCause() != null ? e.getCause() : e));
				}
		sps.stop();
		sps.destroy();
		window.dispose();
		System.exit(0);
		}

	private static void
	call(SPS sps, String csLine) throws Exception
		{
		int nLoc = csLine.indexOf("|");
		String csName = (nLoc < 0) ? csLine : csLine.substring(0, nLoc);
		for (Method method : SPS.class.getMethods())
			if (method.getName().equals(csName) && method.getDeclaringClass() == SPS.class)
				{
				int nCount = method.getParameterTypes().length;
				String[] args = (nLoc < 0) ? new String[0] : csLine.substring(nLoc + 1).split("\\|", Math.max(nCount, 1));
				if (args.length != nCount)
					out.println("Error: " + csName + " takes " + nCount + " arguments, not " + args.length);
				else if (method.getReturnType() == String.class)
					out.println(method.invoke(sps, (Object[])args));
				else
					method.invoke(sps, (Object[])args);
				return;
				}
		out.println("Error: the applet has no method " + csName);
		}
}
