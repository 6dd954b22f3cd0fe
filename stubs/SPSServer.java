//
// Stand-in for the applet's server, the two ISAPI extensions at
// scripts/mill/: the payment service's SPSisapi.dll and the Millennium
// site's millinet.dll, which can't be had here. It charges nothing and
// never decodes the encrypted account: it keeps in memory what the applet
// sent and works out each one-line answer from it.
//
// Start: java stubs/SPSServer.java [port]    (port 8080 unless given)
//
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class SPSServer implements HttpHandler
{
	private Random random = new Random();
	private int nLastId = 0;
	private Map<String, String> keys = new HashMap<String, String>();			// SPSid -> SPSkey
	private Map<String, String> status = new HashMap<String, String>();		// User -> latest status line
	private Map<String, String[]> payments = new HashMap<String, String[]>();	// SPSid -> SPSid, SPSkey, Order, Tender, Amount, status line
	private Map<String, String> links = new HashMap<String, String>();			// LinkFile|LinkKey -> SPSid
	private Map<String, String> cards = new HashMap<String, String>();			// User -> GUID of the card on file

	public static HttpServer
	start(int nPort) throws IOException
		{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
		server.createContext("/", new SPSServer());
		server.start();
		return(server);
		}

	public static void
	main(String[] args) throws IOException
		{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("SPS stand-in serving on port " + server.getAddress().getPort());
		}

	//
	// <dir>/<dll>?<Command>?<name>=<value>&... : one line of text back.
	//
	public synchronized void
	handle(HttpExchange exchange) throws IOException
		{
		String csPath = exchange.getRequestURI().normalize().getPath();
		String csQuery = exchange.getRequestURI().getRawQuery() + "?";
		int nLoc = csQuery.indexOf("?");
		Map<String, String> parms = new HashMap<String, String>();
		for (String csPair : csQuery.substring(nLoc + 1, csQuery.length() - 1).split("&"))
			{
			int nEq = csPair.indexOf("=");
			if (nEq > 0)
				parms.put(csPair.substring(0, nEq), URLDecoder.decode(csPair.substring(nEq + 1), "UTF-8"));
			}
		String csCommand = csQuery.substring(0, nLoc);
		String csAnswer = answer(csPath.substring(csPath.lastIndexOf("/") + 1) + "?" + csCommand, parms);
		if (csCommand.matches("Processing|ProcessGUID|Void_CC"))
			status.put(value(parms, "User"), csAnswer);

		byte[] answer = (csAnswer + "\r\n").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
		}

	private static String
	value(Map<String, String> parms, String csName)
		{
		return(parms.containsKey(csName) ? parms.get(csName) : "");
		}

	private String
	answer(String csCall, Map<String, String> parms)
		{
		String csUser = value(parms, "User");
		String csSPSid = value(parms, "SPSid");
		if (csCall.equals("SPSisapi.dll?GetKeys"))
			{
			csSPSid = String.valueOf(++nLastId);
			keys.put(csSPSid, Long.toHexString(random.nextLong()));
			return(csSPSid + "|" + keys.get(csSPSid));
			}
		if (csCall.equals("SPSisapi.dll?ProcessStatus"))
			return(status.containsKey(csUser) ? status.get(csUser) : "Waiting for a payment from " + csUser);
		if (csCall.equals("millinet.dll?OnFile"))
			return(cards.containsKey(csUser) ? cards.get(csUser) : "None");
		if (csCall.equals("millinet.dll?getCCinfo"))
			{
			String[] payment = payments.get(links.get(value(parms, "File") + "|" + value(parms, "Key")));
			if (payment == null)
				return("Error: no payment under File " + value(parms, "File") + " and Key " + value(parms, "Key"));
			return(payment[0] + "|" + payment[1] + "|" + value(parms, "Key") + "|" + payment[2] + "|" + payment[3] + "|" + payment[4]);
			}
		if (csCall.equals("SPSisapi.dll?Void_CC"))
			{
			String[] payment = payments.get(value(parms, "SPS_ID"));
			if (payment == null || payment[5].startsWith("Voided"))
				return("Error: no approved payment " + value(parms, "SPS_ID") + " to void");
			payment[5] = "Voided: payment " + payment[0] + " of " + payment[4];
			return("Approved: payment " + payment[0] + " of " + payment[4] + " voided");
			}
		if (!csCall.matches("SPSisapi.dll\\?(Processing|ProcessGUID|SPS_Status)"))
			return("Error: unknown command " + csCall);

		//
		// The rest need the keys that GetKeys gave.
		//
		if (!value(parms, "SPSkey").equals(keys.get(csSPSid)))
			return("Error: transaction " + csSPSid + " was not opened by GetKeys");
		if (csCall.endsWith("SPS_Status"))
			return(payments.containsKey(csSPSid) ? payments.get(csSPSid)[5] : "Error: no payment in transaction " + csSPSid);
		if (csCall.endsWith("ProcessGUID"))
			{
			String csGUID = value(parms, "Value");
			if (value(parms, "Mode").equals("0"))
				{
				csGUID = UUID.randomUUID().toString();
				cards.put(csUser, csGUID);
				}
			if (!csGUID.equals(cards.get(csUser)))
				return("Denied: GUID " + csGUID + " is not on file for " + csUser);
			return("Approved|" + csGUID);
			}

		//
		// Processing: a payment by card (no Type) or by check.
		//
		String csAmount = value(parms, "Amount");
		double nAmount = 0;
		try
			{
			nAmount = Double.parseDouble(csAmount);
			}
		catch (NumberFormatException e)
			{
			}
		if (!(nAmount > 0))
			return("Denied: Amount '" + csAmount + "' is not a sum above 0");
		if (!value(parms, "Account").matches("[01]{240}\u0000?"))
			return("Denied: Account is not an encrypted account");
		if (value(parms, "Type").equals("") && !value(parms, "ExpireDate").matches("(0[1-9]|1[0-2])[0-9][0-9]"))
			return("Denied: ExpireDate '" + value(parms, "ExpireDate") + "' is not MMYY");

		String csApproved = "Approved: code " + String.format("%06d", random.nextInt(1000000)) + " for " + csAmount;
		String[] site = value(parms, "Site").split("\\|");
		payments.put(csSPSid, new String[] {csSPSid, value(parms, "SPSkey"), value(parms, "Order"),
			site.length == 5 ? site[4] : value(parms, "Type"), csAmount, csApproved});
		if (site.length == 5 && site[0].equals("Millennium"))
			links.put(site[3] + "|" + site[2], csSPSid);
		return(csApproved);
		}
}
