/*
 * Gates use of the program by a fixed mode. checkLicense returns null to go on or a message to
 * stop, and checkDataLimit returns a message when an input size exceeds the mode's cap. mode is a
 * private constant set to trial, so only the trial branches run as shown.
 */
package com.ixtenor.tools.patternHunter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class LicenseCheck {

	private static final int MODE_LICENSED = 0;
    private static final int MODE_TRIAL = 1;
    private static final int MODE_DEMO = 2;
       
    private static int mode = MODE_TRIAL;
    
    static int licenseLevel = 1;
    public static String edition = "TRIAL";
        
   
    private static Calendar startDate = new GregorianCalendar();
    private static Calendar expiryDate = new GregorianCalendar();
    /**
     * today is captured once when the class loads, not at each call.
     */
    private static Calendar today = new GregorianCalendar();
    
    public static String checkLicense()
    {
    	startDate.set(2006, 0, 1);

        if (mode == MODE_TRIAL)
            expiryDate.set(2007, 9, 1);
        else if (mode == MODE_DEMO)
            expiryDate.set(2007, 9, 1);
        
        
        if (mode == MODE_DEMO || mode == MODE_TRIAL)
        {
	        // Outside the window nothing is printed; inside it, trial mode prints the expiry date.
	        // Both the demo and the trial paths return null.
	        if (today.after(expiryDate) || today.before(startDate))
	        	return null; // expired
	        
	        if (mode == MODE_TRIAL)
	        {
	        	SimpleDateFormat df = new SimpleDateFormat("MMMM d, yyyy");
	        	System.out.println ("This version expires on " + df.format (expiryDate.getTime()));
	        	System.out.println ();
	        }
	
	        return null;
        }
        
        if (mode == MODE_LICENSED)
        {
    		// In licensed mode a passing check copies the level and edition from Verify, and a
    		// failing one returns a message.
    		Verify v = new Verify();
    		if (v.check (true, Verify.defaultLicense, "", v))
    		{
    			licenseLevel = Verify.getLicenseLevel();
    			edition = Verify.getEdition();       			
    		}
    		else
    		{
    			System.out.println ("expired");
    			return "License verification fails"; // license expired
    		}
        }
        
		return null;
    }
    
    
    public static String checkDataLimit (int data_limit)
    {
    	int limit = 0;
        
        // Trial mode caps input at ten million. The other modes allow Integer.MAX_VALUE, which no
        // int argument can exceed.
        if (mode == MODE_LICENSED)
            limit = Integer.MAX_VALUE;
        else if (mode == MODE_TRIAL)
            limit = 10000000;
        else if (mode == MODE_DEMO)
            limit = Integer.MAX_VALUE;
	
	    
		if (data_limit > limit)
			return "Demo version can't process data over" + limit + SearchParams.lineSeparator +
                   "Please contact Placeholder Labs to purchase the full version." + SearchParams.lineSeparator +
                   "   (http://www.placeholder-labs.example)";
		
		return null;
    }
}
