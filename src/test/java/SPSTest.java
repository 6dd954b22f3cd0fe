import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Frame;
import java.net.ServerSocket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

//
// The applet's jobs, each through a real SPS joined as a page joins it,
// against the stand-in server in stubs/.
//
public class SPSTest
{
	private static HttpServer server;

	@BeforeClass
	public static void
	startServer() throws Exception
		{
		server = SPSServer.start(0);
		}

	@AfterClass
	public static void
	stopServer()
		{
		server.stop(0);
		}

	//
	// An SPS that the example page hands its codebase at the port and Name=Value parameters, after init().
	//
	private static SPS
	applet(int nPort, String... parms) throws Exception
		{
		String[] args = new String[parms.length + 1];
		args[0] = "http://127.0.0.1:" + nPort + "/web/sps/";
		System.arraycopy(parms, 0, args, 1, parms.length);
		SPS sps = new SPS();
		sps.setStub(new SPSPage(args));
		sps.init();
		return(sps);
		}

	private static SPS
	applet(String... parms) throws Exception
		{
		return(applet(server.getAddress().getPort(), parms));
		}

	private static String
	payByCard(SPS sps, String csSPSid, String csSPSkey, String csAmount)
		{
		return(sps.getInfo(csSPSid, csSPSkey, "Jane Doe", "1 Main St", "Springfield", "IL", "62701", "US",
			"jd@example.com", "", "4111111111111111", "09", "2027", csAmount, "123", "", "", "", "", "order-9", ""));
		}

	private static String[]
	paid(SPS sps)
		{
		String[] keys = sps.GetKeys("0").split("\\|");
		String csAnswer = payByCard(sps, keys[0], keys[1], "12.50");
		assertTrue(csAnswer, csAnswer.startsWith("Approved"));
		return(keys);
		}

	private static void
	waitForLabel(SPS sps, String csStart) throws Exception
		{
		for (int i = 0; i < 100 && !sps.msg.getText().startsWith(csStart); i++)
			Thread.sleep(50);
		assertTrue(sps.msg.getText(), sps.msg.getText().startsWith(csStart));
		}

	//
	// Waits up to a second for this many status threads (SPS.run) to be running.
	//
	private static void
	assertStatusThreads(int nCount) throws Exception
		{
		int nRunning = -1;
		for (int i = 0; i < 20 && nRunning != nCount; i++)
			{
			Thread.sleep(50);
			nRunning = 0;
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
				for (StackTraceElement frame : stack)
					if (frame.getClassName().equals("SPS") && frame.getMethodName().equals("run"))
						nRunning++;
			}
		assertEquals(nCount, nRunning);
		}

	@Test
	public void
	initTakesColoursAndJoinsTheMillenniumSite() throws Exception
		{
		SPS sps = applet("Background=FF0000", "Foreground=0000FF");
		assertEquals(Color.RED, sps.getBackground());
		assertEquals(Color.BLUE, sps.msg.getForeground());
		sps = applet();
		assertEquals(Color.WHITE, sps.getBackground());
		assertEquals(Color.BLACK, sps.getForeground());
		sps = applet("Site=Millennium", "ID=7", "LinkKey=p100", "LinkFile=fines", "Tender=VISA");
		assertEquals("Millennium|7|p100|fines|VISA", sps.csSite);
		}

	@Test
	public void
	statusLabelPollsUntilFinalWhileCheckIsOn() throws Exception
		{
		SPS watcher = applet("User=watcher");
		Frame window = new Frame();
		window.add(watcher);
		window.setSize(330, 70);
		window.setVisible(true);
		watcher.start();
		try
			{
			watcher.setCheckOn();
			waitForLabel(watcher, "Waiting");
			watcher.setCheckOff();
			String[] keys = watcher.GetKeys("0").split("\\|");
			Thread.sleep(1200);
			assertEquals("Retrieving Transaction Information", watcher.msg.getText());

			//
			// On again: it goes on polling until the payment's line comes, then stops.
			//
			watcher.setCheckOn();
			waitForLabel(watcher, "Waiting");
			SPS payer = applet("User=watcher");
			paid(payer);
			waitForLabel(watcher, "Approved");
			assertTrue(payer.ProcessGUID(keys[0], keys[1], "no-such-guid", "1").startsWith("Denied"));
			Thread.sleep(1200);
			assertTrue(watcher.msg.getText().startsWith("Approved"));
			}
		finally
			{
			watcher.stop();
			window.dispose();
			}
		}

	@Test
	public void
	getKeysAnswersAnErrorWithNoServer() throws Exception
		{
		assertTrue(applet().GetKeys("0").matches("[0-9]+\\|[0-9a-f]+"));
		ServerSocket socket = new ServerSocket(0);
		int nPort = socket.getLocalPort();
		socket.close();
		assertTrue(applet(nPort).GetKeys("0").startsWith("Error: "));
		}

	@Test
	public void
	getInfoPaysByCardAndByCheck() throws Exception
		{
		SPS sps = applet("User=card");
		String[] keys = paid(sps);
		assertTrue(sps.csAccount.matches("[01]{240}\u0000"));
		assertEquals("0927", sps.csExpire);

		String csAnswer = sps.getInfo(keys[0], keys[1], "Jane Doe", "1 Main St", "Springfield", "IL", "62701", "US",
			"jd@example.com", "Checking", "123456789", "123-45-6789", "", "20.00", "", "IL", "D1234567", "01011980",
			"5551234", "order-10", "");
		assertTrue(csAnswer, csAnswer.startsWith("Approved"));
		assertEquals("123-45-6789|IL|D1234567|5551234", sps.csSS + "|" + sps.csDLState + "|" + sps.csDLNum + "|" + sps.csPhone);
		}

	@Test
	public void
	getInfoDeniesAnEmptyAmountAndRefusesUnknownKeys() throws Exception
		{
		SPS sps = applet("User=refused");
		String[] keys = sps.GetKeys("0").split("\\|");
		assertTrue(payByCard(sps, keys[0], keys[1], "").startsWith("Denied"));
		assertTrue(payByCard(sps, keys[0], "0000", "12.50").startsWith("Error"));
		}

	@Test
	public void
	processGUIDPutsACardOnFileThatThenPays() throws Exception
		{
		SPS sps = applet("User=guid");
		String[] keys = sps.GetKeys("0").split("\\|");
		String csOnFile = sps.ProcessGUID(keys[0], keys[1], "4111111111111111", "0");
		assertTrue(csOnFile, csOnFile.matches("Approved\\|.+"));
		String csGUID = csOnFile.substring("Approved|".length());
		assertEquals(csOnFile, sps.ProcessGUID(keys[0], keys[1], csGUID, "1"));
		assertEquals(csGUID, sps.OnFile("guid", "p100", "VISA"));
		assertEquals("None", sps.OnFile("nobody", "p100", "VISA"));
		}

	@Test
	public void
	getCCinfoReportsAMillenniumPayment() throws Exception
		{
		SPS sps = applet("User=mill", "Site=Millennium", "ID=7", "LinkKey=p300", "LinkFile=fines", "Tender=VISA");
		paid(sps);
		assertTrue(sps.getCCinfo("p300", "fines").startsWith("Approved"));
		assertTrue(sps.getCCinfo("p999", "fines").startsWith("Error"));
		}

	@Test
	public void
	voidCCVoidsAPaymentOnce() throws Exception
		{
		SPS sps = applet("User=void", "Site=Millennium", "ID=7", "LinkKey=p400", "LinkFile=fines", "Tender=VISA");
		String[] keys = paid(sps);
		assertTrue(sps.voidCC(keys[0], "guid").startsWith("Approved"));
		assertTrue(sps.voidCC(keys[0], "guid").startsWith("Error"));
		assertTrue(sps.getCCinfo("p400", "fines").startsWith("Voided"));
		}

	@Test
	public void
	stopEndsTheStatusThread() throws Exception
		{
		SPS sps = applet();
		sps.start();
		assertStatusThreads(1);
		sps.stop();
		assertStatusThreads(0);
		sps.start();
		assertStatusThreads(1);
		sps.stop();
		}
}
