/*
 * Runs a payment form panel. getParams fixes the user, site and colours at init, and each public
 * request method builds a query URL from the code base, sends it through urlCall.doCall and
 * returns the first reply line or an "Error: ..." string. A thread started by start() calls
 * repaint every 500 ms, and while both status flags are set paint sends a status query and shows
 * each reply line in the label until a final one arrives. ProcessVoid, ProcessGUID and getInfo
 * switch that polling on as a transaction begins. getInfo stores its arguments in fields that
 * PostToSPS then reads, and account or card values can first be scrambled by It into binary digit
 * strings.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

public class SPS extends BApplet implements Runnable
{
	private static final long serialVersionUID = 8546785642100389033L;
	/**
	 * Handed to every urlCall.doCall request; nothing in this class shows it on screen.
	 */
	private Frame frame = new Frame(); 
	/**
	 * The polling thread. start() creates one only while this is null, and run() loops only while
	 * this still refers to the running thread, so nulling it ends the loop.
	 */
	private Thread m_thread = null;
	/**
	 * Set by getInfo and read by PostToSPS. ProcessVoid declares locals with these same names, so
	 * it leaves these fields untouched.
	 */
	String csSPSid = "";
	String csSPSkey = "";
	/**
	 * Taken from the User parameter and may be null, which is why each query checks it before
	 * encoding and otherwise sends a bare User=.
	 */
	String csUser = "";
	/**
	 * Sent as the Site value; for one particular site value getParams appends four more
	 * |-separated parameters to it.
	 */
	String csSite = "";
	String csForeground = "";
	String csBackground = "";
	String csExitURL = "";
	/**
	 * Read only for that one site value; otherwise they keep "" and voidCC sends them as empty
	 * values.
	 */
	String csID = "";
	String csLinkKey = "";
	String csLinkFile = "";
	String csTender = "";
	/**
	 * The fields from csName to csPhone are filled by getInfo and sent in order by PostToSPS.
	 */
	String csName = "";
	String csAddr1 = "";
	String csCity = "";
	String csState = "";
	String csZip = "";
	String csEmail = "";
	String csCountry = "";
	String csAccount = "";
	String csExpire = "";
	String csAmount = "";
	String csCode = "";
	String csOrder = "";
	String csAuth = "";
	String csBankType = "";
	String csRoute = "";
	String csCheckNum = "";
	String csSS = "";
	String csDLState = "";
	String csDLNum = "";
	String csBDay = "";
	String csPhone = "";
	Toolkit myTk;
	Dimension screenSize;
	Frame theParent;
	Label msg = new Label("");
	Thread t;
	int nLastSecond = 0;
	/**
	 * paint polls only when both flags are true. checkStatus alone is cleared when a final reply
	 * arrives, so polling resumes only after another setCheckOn; enableCheckStatus is cleared only
	 * by setCheckOff.
	 */
	boolean checkStatus = true;
	boolean enableCheckStatus = false;

	/**
	 * getParams must run first so the colour fields are set before addPosition paints the label;
	 * with no layout manager the label keeps its fixed 300x20 box at (5,5).
	 */
	public void
		init()
		{
		//
		// Remove any layout manager.
		//
		setLayout(null);

		//
		// Get passed parameters.
		//
		getParams();

		//
		// Add message label.
		//
		addPosition(msg, 5, 5, 300, 20);
		msg.setAlignment(Label.CENTER);
		msg.setText("");
		}

	/**
	 * Creates a thread only when none is recorded, so a second start call while one is running
	 * does not spawn another loop.
	 */
	public void
		start()
		{
		if (m_thread == null)
			{
			m_thread = new Thread(this);
			m_thread.start();
			}
		}

	//
	// The following is executed as a thread that
	// lets the paint method get called at 1/2 second intervals.
	//
	public void
		run()
		{
		// The test runs before every pass, so once stop() nulls m_thread the loop ends after the
		// current sleep.
		while(m_thread == Thread.currentThread())
			{
			try
				{
				repaint();
				Thread.sleep(500);

				}
			catch(InterruptedException e)
				{
				// An interrupt only clears m_thread; the while test then ends the loop.
				stop();
				}
			}
		} 


	/**
	 * Only clears the reference; the thread is not interrupted and exits at its next loop test.
	 */
	public void
		stop()
		{
		//
		// Stop the thread
		//
		if (m_thread != null)
			m_thread = null;
		}

	public void
		setCheckOn()
		{
		//
		// Process the status updates.
		//
		enableCheckStatus = true;
		// checkStatus is re-armed here because paint clears it after a final reply.
		checkStatus = true;
		}


	public void
		setCheckOff()
		{
		//
		// Stop processing the status updates.
		//
		enableCheckStatus = false;
		checkStatus = false;
		}



	/**
	 * Draws nothing itself. On each repaint with both flags set it sends one status query with
	 * Status=0 and reads the reply line by line, putting each line in the label. A line containing
	 * Approved, Error or Denied clears checkStatus, which ends this read and later polls; other
	 * lines let the loop read the next line.
	 */
	public void
	paint(Graphics g)
		{
		//
		// Process the status updates.
		//
		if (checkStatus && enableCheckStatus)
			try
				{
			    String querystring = getCodeBase().toString() +
			                   "../../scripts/mill/SPSisapi.dll?ProcessStatus?User=";
			    // Without a user only the bare User= key goes out.
			    if (csUser != null)
				    querystring += URLEncoder.encode(csUser, "UTF-8");

			    querystring += "&Status=0";


			    InputStream iqstream = urlCall.doCall(frame, querystring);
			    BufferedReader tqreader = new BufferedReader(new InputStreamReader(iqstream));


				while(true)
					{
					//	Get the response from the server and display it
					try
					    {
					    querystring = tqreader.readLine();
					    }
					catch (IOException ioex)
					    {
					    System.out.println("Getting Response - Read Error: " + ioex.toString());
					    return;
					    }

					// The stream ended with no final word; the flags stay set, so the next repaint
					// polls again.
					if (querystring == null)
					    break;

					msg.setText("");
					msg.setText(querystring);
					// A line such as "Transaction Denied" matches and stops polling; a line such
					// as "Pending" does not, so reading continues.
					if ((querystring.indexOf("Approved") > -1) ||
					    (querystring.indexOf("Error") > -1)    || 
						 (querystring.indexOf("Denied") > -1) ) 
						{
						checkStatus = false;
						}
					try
						{
						// Brief pause between reply lines; an interrupt here is ignored.
						Thread.sleep(5);
						}
					catch (InterruptedException ex)
						{
						}
					Thread.yield();


					// Returns as soon as polling is switched off, either by a final line above or
					// by setCheckOff from another thread.
					if ((querystring == null) || (!checkStatus) || (!enableCheckStatus) )
					    return;
					}
				}
			catch (Exception e)
				{
				// Any other failure, such as one thrown by doCall, is printed and dropped; the
				// next repaint tries again while both flags stay set.
				System.out.println("Error: " + e.toString());
				}
		}





    /**
     * Missing Background or Foreground parameters fall back to FFFFFF and FFFFFF's opposite 000000
     * before the colours are applied.
     */
    private void
	getParams()
	{
	//
	// Get the passed parameters.
	//
	csUser = getParameter("User");
	csSite = getParameter("Site");
	csBackground = getParameter("Background");
	csForeground = getParameter("Foreground");
    	//
    	// Setup default colors.
    	//
    	if (csBackground == null)
    		csBackground = "FFFFFF";
    	if (csForeground == null)
    		csForeground = "000000";

    	//
    	// If we are using the Millennium site, then we need to get the environment parms.
    	//
    if ("Millennium".equals(csSite))
    	{
	    // The four extra values are joined to Site with | so they travel in the one Site query
	    // value; ID 7, LinkKey K, LinkFile F and Tender T turn Site into the site name followed by
	    // |7|K|F|T.
	    csID = getParameter("ID");
	    csLinkKey = getParameter("LinkKey");
	    csLinkFile = getParameter("LinkFile");
	    csTender = getParameter("Tender");

	    //
	    // Merge Millennium data into the site variable.
	    //
	    csSite += "|" + csID + "|" + csLinkKey + "|" + csLinkFile + "|" + csTender;
	    }

	//
	// Set the colors for the applet.
	//
	setBackground(stringToColor(csBackground));
	setForeground(stringToColor(csForeground));
	}




	/**
	 * Shows a fetching message, sends the restriction as one query and returns the first reply
	 * line unchanged. A missing line gives "Error: No Data Returned" and any exception, including
	 * a null restriction rejected by URLEncoder, gives "Error: " plus its text, so callers always
	 * get a string back.
	 */
	public String
	GetKeys(String csRestriction)
	{
	//
	// Clear status area.
	//
	msg.setText("");
	msg.setText("Retrieving Transaction Information");

	try
	    {
	    String querystring = getCodeBase().toString() + "../../scripts/mill/SPSisapi.dll?GetKeys?Restriction=" + URLEncoder.encode(csRestriction, "UTF-8");
	    InputStream iqstream = urlCall.doCall(frame, querystring);
	    BufferedReader tqreader = new BufferedReader(new InputStreamReader(iqstream));

	    try
		{
		querystring = tqreader.readLine();
		}
	    catch (IOException ioex)
		{
		System.out.println("Getting Response - Read Error: " + ioex.toString());
		return("Getting Response - Read Error: " + ioex.toString());
		}

	    // An empty reply body ends up here rather than as a null return.
	    if (querystring == null)
		return("Error: No Data Returned");

	    return(querystring);
	    }
	catch (Exception e)
	    {
	    System.out.println("Error: " + e.toString());
	    return("Error: " + e.toString());
	    }
	}



	/**
	 * Sends a void request built from the user, the ID, LinkFile and LinkKey read at init, and the
	 * caller's SPS id and GUID, returning the first reply line or an Error string.
	 */
	public String
	voidCC(String spsID, String GUID)
	{
	//
	// Clear status area.
	//
	msg.setText("");
	msg.setText("Retrieving Transaction Information");

	try
	    {
	    String querystring = getCodeBase().toString() + "../../scripts/mill/SPSisapi.dll?Void_CC?User=";
	    if (csUser != null)
		querystring += URLEncoder.encode(csUser, "UTF-8");
	    // Only User is null-checked; a null in any of these values makes URLEncoder throw, which
	    // the catch turns into an Error string.
	    querystring += "&Id=" + URLEncoder.encode(csID, "UTF-8") + "&SPS_ID=" + URLEncoder.encode(spsID, "UTF-8") + "&LinkFile=" + URLEncoder.encode(csLinkFile, "UTF-8") + "&LinkKey=" + URLEncoder.encode(csLinkKey, "UTF-8") + "&GUID=" + URLEncoder.encode(GUID, "UTF-8");
	    InputStream iqstream = urlCall.doCall(frame, querystring);
	    BufferedReader tqreader = new BufferedReader(new InputStreamReader(iqstream));

	    try
		{
		querystring = tqreader.readLine();
		}
	    catch (IOException ioex)
		{
		System.out.println("Getting Response - Read Error: " + ioex.toString());
		return("Getting Response - Read Error: " + ioex.toString());
		}

	    if (querystring == null)
		return("Error: No Data Returned");

	    return(querystring);
	    }
	catch (Exception e)
	    {
	    System.out.println("Error: " + e.toString());
	    return("Error: " + e.toString());
	    }
	}



	/**
	 * Fetches stored data for key and file, then passes the first reply line to ProcessVoid, which
	 * starts polling and sends the status request; its result is returned as is.
	 */
	public String
	getCCinfo(String key, String file)
	{
	//
	// Clear status area.
	//
	msg.setText("");
	msg.setText("Retrieving Transaction Information");

	try
	    {
	    String querystring = getCodeBase().toString() + "../../scripts/mill/millinet.dll?getCCinfo?User=";

	    if (csUser != null)
		querystring += URLEncoder.encode(csUser, "UTF-8");
	    querystring += "&Key=" + URLEncoder.encode(key, "UTF-8") + "&File=" + URLEncoder.encode(file, "UTF-8");
	    InputStream iqstream = urlCall.doCall(frame, querystring);
	    BufferedReader tqreader = new BufferedReader(new InputStreamReader(iqstream));

	    try
		{
		querystring = tqreader.readLine();
		}
	    catch (IOException ioex)
		{
		System.out.println("Getting Response - Read Error: " + ioex.toString());
		return("Getting Response - Read Error: " + ioex.toString());
		}

	    if (querystring == null)
		return("Error: No Data Returned");

	    //
	    // Process the call to get the status.
	    //
	    return(ProcessVoid(querystring));
	    }
	catch (Exception e)
	    {
	    System.out.println("Error: " + e.toString());
	    return("Error: " + e.toString());
	    }
	}






/**
 * Splits a |-separated reply into six fields, sends them as one status query and returns the first
 * reply line. Polling is switched on at entry and switched off again only when the reply has no
 * bar. The parsing runs outside the try, so a reply with a bar but fewer than five bars makes
 * substring throw to the caller, which getCCinfo turns into an Error string.
 */
public String
ProcessVoid(String csPayment)
     {
     //
     // Start the timer.
     //
     setCheckOn();

     myTk = Toolkit.getDefaultToolkit();
     screenSize = myTk.getScreenSize();

     //
     // Parse the string to get transaction information.
     //
     int nLoc;
     int nLoc2;
     int nLoc3;

     // Expected layout: id|key|key|ref|type|amount.
     nLoc = csPayment.indexOf("|");
     if (nLoc < 0)
	 {
	 //
	 // No transaction: hand on the server's message and stop the timer.
	 //
	 setCheckOff();
	 return(csPayment);
	 }
     nLoc2 = csPayment.substring(nLoc + 1).indexOf("|");

     // Tracing "12|AB|K9|R1|V|5.00": nLoc=2 and nLoc2=2 give id "12" and key "AB"; the later steps
     // give "K9", "R1", "V" and the amount "5.00" after the fifth bar.
     String csSPSid = csPayment.substring(0, nLoc);
     String csSPSkey = csPayment.substring(nLoc + 1, nLoc + nLoc2 + 1);

     // nLocO stays one short of the latest bar's position, then two, then three, and the growing
     // +2, +3, +4 offsets make up for it; in the trace the second bar is at 5 while nLocO is 4.
     int nLocO = nLoc + nLoc2;
     nLoc3 = csPayment.substring(nLocO + 2).indexOf("|");
     String csKey = csPayment.substring(nLocO + 2, nLocO + nLoc3 + 2);

     nLocO += nLoc3;
     nLoc3 = csPayment.substring(nLocO + 3).indexOf("|");
     String csRef = csPayment.substring(nLocO + 3, nLocO + nLoc3 + 3);

     nLocO += nLoc3;
     nLoc3 = csPayment.substring(nLocO + 4).indexOf("|");
     String csType = csPayment.substring(nLocO + 4, nLocO + nLoc3 + 4);

     // Everything after the fifth bar, including any further bars, becomes the amount.
     String csAmt = csPayment.substring(nLocO + nLoc3 + 5);

     //
     // Process the status updates.
     //
     try
	 {
	 String querystring = getCodeBase().toString() + "../../scripts/mill/SPSisapi.dll?SPS_Status?User=";
	 if (csUser != null)
	     querystring += URLEncoder.encode(csUser, "UTF-8");

	 querystring += "&SPSid=" + URLEncoder.encode(csSPSid, "UTF-8");
	 querystring += "&SPSkey=" + URLEncoder.encode(csSPSkey, "UTF-8");

	 querystring += "&Key=";
	 if (csKey != null)
	     querystring += URLEncoder.encode(csKey, "UTF-8");

	 querystring += "&Ref=";
	 if (csRef != null)
	     querystring += URLEncoder.encode(csRef, "UTF-8");

	 querystring += "&Type=";
	 if (csType != null)
	     querystring += URLEncoder.encode(csType, "UTF-8");

	 querystring += "&Amt=";
	 if (csAmt != null)
	     querystring += URLEncoder.encode(csAmt, "UTF-8");

	 InputStream iqstream = urlCall.doCall(frame, querystring);
	 BufferedReader tqreader = new BufferedReader(new InputStreamReader(iqstream));


	 // The body returns on its first pass, so only the first reply line is used; an empty stream
	 // breaks out instead.
	 while(true)
	    {
	    //  Get the response from the server and display it
	    try
		{
		querystring = tqreader.readLine();
		}
	    catch (IOException ioex)
		{
		System.out.println("Getting Response - Read Error: " + ioex.toString());
		return("Getting Response - Read Error: " + ioex.toString());
		}

	    if (querystring == null)
		break;

	    return(querystring);
	    }
	 }
     catch (Exception e)
	 {
	 System.out.println("Error: " + e.toString());
	 return("Error: " + e.toString());
	 }
     // Reached only when the status reply had no lines at all.
     return("Error: No Data Returned");
     }






/**
 * Sends user, key and type as one query and returns the first reply line. Unlike the other
 * requests it does not touch the label, and none of its arguments is null-checked, so a null comes
 * back as an Error string from the catch.
 */
public String
OnFile(String user, String key, String type)
     {
     try
	 {
	 String querystring = getCodeBase().toString() + "../../scripts/mill/millinet.dll?OnFile?User=";

	 querystring += URLEncoder.encode(user, "UTF-8") + "&Key=" + URLEncoder.encode(key, "UTF-8") + "&Type=" + URLEncoder.encode(type, "UTF-8");


	 InputStream iqstream = urlCall.doCall(frame, querystring);
	 BufferedReader tqreader = new BufferedReader(new InputStreamReader(iqstream));


	 while(true)
	     {
	     //  Get the response from the server and display it
	     try
		 {
		 querystring = tqreader.readLine();
		 }
	     catch (IOException ioex)
		 {
		 System.out.println("Getting Response - Read Error: " + ioex.toString());
		 return("Getting Response - Read Error: " + ioex.toString());
		 }

	     if (querystring == null)
		 return("Error: No Data Returned");

	     return(querystring);
	     }
	 }
     catch (Exception e)
	 {
	 System.out.println("Error: " + e.toString());
	 return("Error: " + e.toString());
	 }
     }







	/**
	 * Switches polling on, then sends user, site, SPS id and key, the value and the mode,
	 * returning the first reply line. When csaddCC is "0" the value is first replaced by the
	 * output of It; any other mode sends it as given. The csaddCC check runs before the try, so a
	 * null mode throws to the caller instead of giving an Error string.
	 */
	public String
	ProcessGUID(String gSPSid, String gSPSkey, String csCC, String csaddCC)
	{
	//
	// Start the timer.
	//
	setCheckOn();

	//
	// Encrypt the CC number if requested.
	//
	if (csaddCC.equals("0"))
	    csCC = It("ENCRYPTION_KEY_PLACEHOLDER", csCC);

	myTk = Toolkit.getDefaultToolkit();
	screenSize = myTk.getScreenSize();

	//
	// Process the status updates.
	//
	try
	    {
	    String querystring = getCodeBase().toString() + "../../scripts/mill/SPSisapi.dll?ProcessGUID?User=";
	    if (csUser != null)
		querystring += URLEncoder.encode(csUser, "UTF-8");

	    querystring += "&Site=";
	    if (csSite != null)
		querystring += URLEncoder.encode(csSite, "UTF-8");

	    // gSPSid and gSPSkey are encoded without a null check, so a null lands in the catch.
	    querystring += "&SPSid=" + URLEncoder.encode(gSPSid, "UTF-8");
	    querystring += "&SPSkey=" + URLEncoder.encode(gSPSkey, "UTF-8");
	    querystring += "&Value=" + URLEncoder.encode(csCC, "UTF-8");
	    querystring += "&Mode=" + URLEncoder.encode(csaddCC, "UTF-8");


	    InputStream iqstream = urlCall.doCall(frame, querystring);
	    BufferedReader tqreader = new BufferedReader(new InputStreamReader(iqstream));


	    while(true)
		{
		//  Get the response from the server and display it
		try
		    {
		    querystring = tqreader.readLine();
		    }
		catch (IOException ioex)
		    {
		    System.out.println("Getting Response - Read Error: " + ioex.toString());
		    return("Getting Response - Read Error: " + ioex.toString());
		    }

		if (querystring == null)
		    return("Error: No Data Returned");

		return(querystring);
		}
	    }
	catch (Exception e)
	    {
	    System.out.println("Error: " + e.toString());
	    return("Error: " + e.toString());
	    }
	}




	/**
	 * Copies the payment details into fields, scrambling the account with It, then returns
	 * PostToSPS's result; PostToSPS reads only fields, so every value must be stored before that
	 * call. csBankType must be non-null. With an empty bank type, csExpire needs at least four
	 * characters, and the expiry becomes csSS followed by its third and fourth characters: csSS
	 * "56" and csExpire "1234" give "5634".
	 */
	public String
	getInfo(String gSPSid, String gSPSkey, String csName, String csAddr1, String csCity, String csState, 
				String csZip, String csCountry, String csEmail, String csBankType, String csAccount, 
				String csSS, String csExpire, String csAmount, String csCode, String csDLState, String csDLNum, 
				String csBDay, String csPhone, String csOrder, String csAuth )
	{
		//
		// Start the timer.
		//
		setCheckOn();

		this.csBankType = csBankType;
		this.csName = csName;
		this.csAddr1 = csAddr1;
		this.csCity = csCity;
		this.csState = csState;
		this.csZip = csZip;
		this.csCountry = csCountry;
		this.csEmail = csEmail;
		// Only the account is scrambled; at most its first 30 characters count, and the digit
		// string It returns is what goes out as Account.
		this.csAccount = It("ENCRYPTION_KEY_PLACEHOLDER", csAccount);
		this.csAmount = csAmount;
		this.csCode = csCode;
		this.csOrder = csOrder;
		this.csAuth = csAuth;

		//
		// Hold SPS information.
		//
		this.csSPSid = gSPSid;
		this.csSPSkey = gSPSkey;

		//
		// Set the Expiration date in the correct format.
		//
		// Without a bank type, the SS value is combined with the expiration year.
		if (csBankType.equals(""))
			{
			// Combine the date.
			this.csExpire = csSS + csExpire.substring(2, 4);
			}
		else
			{
			// With a bank type these values are stored; without one they keep whatever an earlier
			// call or the defaults left, and PostToSPS still sends them.
			this.csExpire = csExpire;
			this.csSS = csSS;
			this.csDLState = csDLState;
			this.csDLNum = csDLNum;
			this.csBDay = csBDay;
			this.csPhone = csPhone;
			}
		// Process the payment with SPS.
		return(PostToSPS());
		}


	/**
	 * Turns the fields into one Processing query in a fixed order and returns the first reply
	 * line. Most values are null-checked and sent as empty keys when null.
	 */
	String
	PostToSPS()
	{
	String querystring = "";
	myTk = Toolkit.getDefaultToolkit();
	screenSize = myTk.getScreenSize();

	//
	// Process the status updates.
	//
	try
	    {
		querystring = getCodeBase().toString() + "../../scripts/mill/SPSisapi.dll?Processing?User=";	    
	    if (csUser != null)
		querystring += URLEncoder.encode(csUser, "UTF-8");

	    querystring += "&Site=";
	    if (csSite != null)
		querystring += URLEncoder.encode(csSite, "UTF-8");
		querystring += "&SPSid=" + URLEncoder.encode(csSPSid, "UTF-8");
		querystring += "&SPSkey=" + URLEncoder.encode(csSPSkey, "UTF-8");
	    querystring += "&Name=";
	    if (csName != null)
				querystring += URLEncoder.encode(csName, "UTF-8");
	    querystring += "&Addr1=";

	    if (csAddr1 != null)
				querystring += URLEncoder.encode(csAddr1, "UTF-8");
	    querystring += "&City=";
			if (csCity != null)
			querystring += URLEncoder.encode(csCity, "UTF-8");
			// State and Code, like SPSid and SPSkey, are encoded with no null check, so a null in
			// any of them ends in the catch's Error string.
			querystring += "&State=" + URLEncoder.encode(csState, "UTF-8");
			querystring += "&Zip=";
	    if (csZip != null)
				querystring += URLEncoder.encode(csZip, "UTF-8");
	    querystring += "&Country=";
	    if (csCountry != null)
		querystring += URLEncoder.encode(csCountry, "UTF-8");
	    querystring += "&Email=";
	    if (csEmail != null)
		querystring += URLEncoder.encode(csEmail, "UTF-8");
	    querystring += "&Account=";
	    if (csAccount != null)
				querystring += URLEncoder.encode(csAccount, "UTF-8");
	    querystring += "&ExpireDate=";
	    if (csExpire != null)
		querystring += URLEncoder.encode(csExpire, "UTF-8");
	    querystring += "&Amount=";
	    if (csAmount != null)
				querystring += URLEncoder.encode(csAmount, "UTF-8");
	    querystring += "&Code=";
			querystring += URLEncoder.encode(csCode, "UTF-8");
	    querystring += "&Order=";
			if (csOrder != null)
			querystring += URLEncoder.encode(csOrder, "UTF-8");
	    querystring += "&Auth=";
	    if(csAuth != null)
			querystring += URLEncoder.encode(csAuth, "UTF-8");	
			querystring += "&Type=";
	    if(csBankType != null)
			querystring += URLEncoder.encode(csBankType, "UTF-8");
			querystring += "&SS=";
	    if(csSS != null)
			querystring += URLEncoder.encode(csSS, "UTF-8");
	    querystring += "&DLState=";
	    if(csDLState != null)
			querystring += URLEncoder.encode(csDLState, "UTF-8");
	    querystring += "&DLNum=";
	    if(csDLNum != null)
			querystring += URLEncoder.encode(csDLNum, "UTF-8");
	    querystring += "&BDay=";
	    if(csBDay != null)
			querystring += URLEncoder.encode(csBDay, "UTF-8");
	    querystring += "&Phone=";
	    if(csPhone != null)
			querystring += URLEncoder.encode(csPhone, "UTF-8");



	    InputStream iqstream = urlCall.doCall(frame, querystring);
	    
	    BufferedReader tqreader = new BufferedReader(new InputStreamReader(iqstream));


	    // Returns on the first pass; only one reply line is used.
	    while(true)
		{
		//  Get the response from the server and display it
		try
		    {
		    querystring = tqreader.readLine();
		    }
		catch (IOException ioex)
		    {
		    System.out.println("Getting Response - Read Error: " + ioex.toString());
		    return("Getting Response - Read Error: " + ioex.toString());
		    }
 
		if (querystring == null)
		    return("Error: No Data Returned");

		return(querystring);
		}
	    }
	catch (Exception e)
	    {
	    System.out.println("Error: " + e.toString());
	    System.out.println("email: " + csEmail);
	    return("Error: " + e.toString());
	    }
	}

	//
	// The following function adds a control to the applet at an
	// absolute position. This overrides the layout manager to
	// allow for pixel level precision.
	//
	public void
	addPosition(Component comp, int x, int y, int w, int h)
	{
	// A null component is ignored, not added.
	if (comp == null)
		return;

	add(comp);
	comp.setBounds(x, y, w, h);
	comp.setVisible(true);
	// Uses the colour fields from getParams, so it gives the intended colours only after getParams
	// has run, as init ensures.
	comp.setBackground(stringToColor(csBackground));
	comp.setForeground(stringToColor(csForeground));
	}




	/**
	 * Builds a 30-entry key stream in which entry i is the key's hash modulo the code of key
	 * character i mod key length; both branches below pick the same character. The value is padded
	 * with spaces and only its first 30 characters are used. Entry 0 is text XOR stream, and each
	 * later stream entry first adds the previous cipher entry mod 256 before its XOR. CharToBin
	 * then writes 8 binary digits for each of the 30 entries.
	 */
	public String 
	It (String csKey, String csPassword)
		{
    	
    	//
		// The encryption function. Takes a key and a plaintext value as input and
		// returns the ciphertext as a string of binary digits.
		//
		String csEncryptedString = "";  //Will hold the ciphertext inside of the method
		String csBinString = "";

		int nKeyChar = 0;
		int nKeyLength = csKey.length();
		char [] crKey = new char[31];

		//variable to  hold the key power
		long nPower;

		// The key needs at least two characters, since hash starts from the second one.
		nPower = hash(csKey);

		// Appended so positions past the end of a short value read as spaces.
		String csPad = "                               ";
		String csPadded;
		csPadded = csPassword.concat(csPad);

		// A key character with code 65 and a hash of 1000 gives entry 1000 % 65 = 25.
		for(int i=0; i<30; i++)
			{
			if(i >= nKeyLength)
				{
				nKeyChar = (int)csKey.charAt((i % nKeyLength));
				crKey[i] = (char)(nPower % nKeyChar);
				}
			else
				{
				nKeyChar = (int)csKey.charAt(i);
				crKey[i] = (char)(nPower % nKeyChar);
				}
			}
		// Slot 30 is not written by either loop; it only becomes the 31st character of the string,
		// which CharToBin does not convert.
		crKey[30] = 0x00;

		// The key array is overwritten in place with the ciphertext; each key
		// byte is chained with the previous ciphertext byte.
		crKey[0] = (char)((int)csPadded.charAt(0) ^ (int)crKey[0]);
		// With stream entries 25 and 40 and text "AB": 65 XOR 25 = 88, then (40 + 88) % 256 = 128
		// and 128 XOR 66 = 194.
		for(int i=1; i<30; i++)
			{
			crKey[i] = (char)(((int)crKey[i] + (int)crKey[i-1]) % 256);
			crKey[i] = (char)((int)csPadded.charAt(i) ^ (int)crKey[i]);
			}

		crKey[30] = 0x00;
		csEncryptedString = "";
		csEncryptedString = new String(crKey);
		csBinString = CharToBin(csEncryptedString);
		return(csBinString);
		}

	//
	// This function does a simple hash of the key and returns back a hashed
	// number that will be used to shuffle the salt for encoding/decoding.
	// Intermediate values are kept below 2^32 by subtracting 2^32.
	//
	private long
	hash(String csKey)
		{
		// Result starts from the second key character and is mixed by run lengths of the key's
		// bits; a key of "AB" starts at 66.
		int i;
		int j;
		int nxCh = 0;
		int nChar = csKey.length();
		long nCheck;

		//
		// Use 2^32 as the wrap-around limit.
		//
		double nPowerCheck;
		nPowerCheck = Math.pow(2, 32);
		nCheck = (long)(nPowerCheck);
		int nCharCheck;
		// Holds 8 bits per key character, most significant first; "A" (65) fills its slots with
		// 0,1,0,0,0,0,0,1.
		int []nxCharCheck = new int[(nChar * 8)];
		int nStringCount;
		for(i = 0; i < nChar; i++)
		    {
		    nCharCheck = (int)csKey.charAt(i);
		    for(j = 7; j >= 0; j--)
			{
			if( (double)nCharCheck >= Math.pow(2, j))
			    {
			    nxCharCheck[(i * 8) + (7 - j)] = 1;
			    nCharCheck -= Math.pow(2, j);
			    }
			else
			    {
			    nxCharCheck[(i * 8) + (7 - j)] = 0;
			    }
			}
		}

		long nL = (long)csKey.charAt(1);
		long nL2;
		int  nTailCount;
		int nFirst;
		int nRepeatCount;

		//
		// This repeats the shuffle for each letter of the key.
		//
		for(i = 0; i < nChar; i++)
		{
		// Each pass restarts its counters but carries nL over from the previous pass, so the mix
		// compounds once per key character.
		nTailCount = 0;
		nRepeatCount = 0;
		nxCh = nxCharCheck[0];
		if(nxCharCheck[0] == 0)
        {
        nRepeatCount++;
        }
        else
        {
        nTailCount++;
        }
		// At the end of a run of ones the run length is added to nL; at the end of a run of zeros
		// nL is multiplied by it. For "AB" the runs 0,1,00000,1,0,1,0000,1,0 take 66 to 1349 after
		// the final run.
		for(nStringCount = 1; nStringCount < (8 * nChar); nStringCount++)
	    {
	    // Same bit as the previous one

	    if(nxCharCheck[nStringCount] == nxCh)
	    {
        if(nxCh == 1)
		{
		nTailCount++;
		}
		else
		{
        nRepeatCount++;
        }
        }
        else
        {
		if(nxCh == 1)
		{
        // The new run is of zeros and already holds one bit, so nRepeatCount restarts at 1.
        nL = (long)(nL + (long)nTailCount);
        nRepeatCount = 1;
        nTailCount = 0;
        while(nL >= nCheck)
        {
        nL -= nCheck;
        }
        }
		else
		{
        nL = (long)(nL * (long)nRepeatCount);
        nTailCount = 1;
        nRepeatCount = 0;
        while(nL >= nCheck)
        {
        nL -= nCheck;
        }
        }
        }
        nxCh = nxCharCheck[nStringCount];
       }
		// The last run has no following change, so it is applied here using the same rule as
		// inside the loop.
		if(nxCharCheck[((nChar * 8) - 1)] != 0)
	        {
	        nL = (long)(nL + (long)nTailCount);
	        }
		else
		    {
		    nL = (long)(nL * (long)nRepeatCount);
		    }

		while(nL >= nCheck)
		{
		nL -= nCheck;
		}
		// Second sweep over the same bits: a run of ones multiplies nL2 by its length and a run of
		// zeros subtracts it; for "AB" 1349 becomes 1337.
		nL2 = nL;
		nTailCount = 0;
		nRepeatCount = 0;
		nFirst = nxCharCheck[0];
		if(nxCharCheck[0] == 0)
	        {
	        nRepeatCount = 1;
	        }
	     else
	        {
	        nTailCount = 1;
	        }
		for(nStringCount = 1; nStringCount < (8 * nChar); nStringCount++)
	        {
	        // Same bit as the previous one
	        if(nxCharCheck[nStringCount] == nFirst)
	        {
	        if(nFirst == 1)
		    {
		    nTailCount++;
		    }
		else
		    {
		    nRepeatCount++;
		    }
	        }
	     else
	        {
	        if(nFirst == 1)
		    {
		    nL2 = (long)(nL2 * (long)nTailCount);
		    nTailCount = 0;
		    nRepeatCount = 1;
		    while(nL2 >= nCheck)
		    {
		    nL2 -= nCheck;
		    }
		    }
		else
		    {
		    nL2 = (long)(nL2 - (long)nRepeatCount);
		    nRepeatCount = 0;
		    nTailCount = 1;
		    while(nL2 >= nCheck)
		    {
		    nL2 -= nCheck;
		    }
		    }
	        }
	        nFirst = nxCharCheck[nStringCount];
	        }
	    // The final run of the second sweep writes its result back into nL, which the next pass
	    // starts from.
	    if(nxCharCheck[((nChar * 8) - 1)] != 0)
	        {
	        nL = (long)(nL2 * (long)nTailCount);
	        }

		    else
		        {
		        nL = (long)(nL2 - (long)nRepeatCount);
		        }
		while(nL >= nCheck)
		    {
		    nL -= nCheck;
		    }

		}
		return(nL);
		}


	/**
	 * Writes 8 binary digits, most significant first, for each of the first 30 characters; 88
	 * becomes "01011000". Slot 240 holds a zero character, and copyValueOf keeps it, so the result
	 * has 241 characters.
	 */
	private String
	CharToBin(String Temp)
    	{

		int nxCh = 0;
		char [] nxCharCheck = new char[241];

	        // Temp must have at least 30 characters; It always passes a 31-character string.
	        for(int i = 0; i < 30; i++)
		    {
		    nxCh = (int)Temp.charAt(i);
		    for(int j = 7; j >= 0; j--)
			{
			if( (double)nxCh >= Math.pow(2, j))
			    {
			    nxCharCheck[(i * 8) + (7 - j)] = '1';
			    nxCh -= Math.pow(2, j);
			    }
			else
			    {
			    nxCharCheck[(i * 8) + (7 - j)] = '0';
			    }
			}
		    }


		String Ret = "";

		nxCharCheck[240] = (char)0x00;

		Ret = String.copyValueOf(nxCharCheck);

		return Ret;
	    	}



    }
