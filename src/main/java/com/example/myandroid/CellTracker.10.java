package com.example.myandroid;
import android.os.BatteryManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Locale;

public class CellTracker
		extends
		FragmentActivity
		implements
	    OnMapReadyCallback,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	
	private static final String[] mSpinner = { 
		" |", 
		" /", 
		" -",
		" \\"};
	
	private static boolean    DBG = false;
	private static boolean    bShowMmapInfo = true;

	private static double     dLatitude = 0.0;	
	private static double     dLongitude = 0.0;

	
	
	// MODEM MMAP error codes
	private static final String[] mmapErrorCode = {
		"OK",
		"NOT FOUND",
		"ERROR",
		"SEARCHING",
		"TIMEOUT",
		"MALFORMED",
		"PROTOCOL",
		"EOF",
		"I/O EXP",
		"IDLE"
	};
	
	   
      
    private TextView txtMessage6 = null;  // Cell Tower info (earthDistance)
    private TextView txtMessage7 = null;  // MMAP info
    private TextView txtMessage8 = null;  // IP addresses & SIM
    private TextView txtMessage9 = null;  // battery
    private TextView txtMessage10 = null;
    private TextView txtMessage11 = null;       	 

    
    private int       mCellConnectionType = 0;
    private String    mNetworkOperator = "";
    private String    mNetworkOperatorName = "";
	private int       nMCC = -1;
	private int       nMNC = -1;
	// SIM MCC / MNC
	private int       sMCC = -1;
	private int       sMNC = -1;
	private boolean   mVerizonFlag = false;
 
	// cell
	private int       SID = 0;
	private int       NID = 0;
	private int       BID = 0;
	/**
	 * Integer.MAX_VALUE marks a base coordinate that was never reported.
	 */
	private int       bsLatRaw = Integer.MAX_VALUE;
	private int       bsLonRaw = Integer.MAX_VALUE;
	
	private int       cdmaDbm = 0;
	private int       cdmaEcio = 0;

	private int LAC = 0;
	private int CID = 0;
	private int PSC = -1;
	private int gsmSignalStrength = 0;
	private int gsmBitErrorRate = 0;

	// EvDO
	private int evdoDbm = 0;
	private int evdoEcio = 0;
	private int evdoSnr = 0;

	private int mMCC = -1;
	private int mMNC = -1;
	private int TAC = 0;
	private int CI = 0;
	private int PCI = 0;
	private int mSignalStrength = -1;
	private int mRSRP = -1;
	private int mRSRQ = -1;
	private int mRSSNR = -1;
	private int mCQI = -1;
	private int mLteTimingAdvance = -1;
	
	private boolean   bIsLte = false;
    private int       mNetworkType = 0;
    


	private boolean  bGpsFlag = false;;
	private boolean  bFusedFlag = false;;

	private String   localIP = null;
	private String   externalIP = null;
	
	
	private double mAltitude = -1;  // negative is N/A
	private float  mAccuracy = -1;  // negative is N/A
	private float  mSpeed = -1;  // negative is N/A
	private float  mBearing = -1;  // negative is N/A
	private String mProvider = "none";

	// time stamps
	private long   mTime = 0;
	private long   cTime = 0;
	private long   sTime = 0;
	private long   nTime = 0;
	private long   gTime = 0;

	private int    cell_row_id = 0;
	

	
	
	private String sNLT = null;
	
	// Tower coordinate world
	private boolean   bBaseCoordinateFixed;
	private boolean   bBaseCoordinateFlag;
	private boolean   bBaseCoordinateOracle;
	private double    bsLatitude;
	private double    bsLongitude;

	// battery
	private float     fTemperature;
	private float     fVoltage;
	private int       iPlugged;
	private int       mPercentage;
	private String    sTechnology;
	
	// spinner counters
	private int        bCount = 0;
	private int        mCount = 0;
	private int        lCount = 0;
	private int        xCount = 0;
	private int        yCount = 0;
	private int        zCount = 0;
	// no of satellites used
	private int        xSatellites = 0;
	// no of satellites tracked
	private int        nSatellites = 0;

    private String    str10Saved = "";
    
    // MMAP stuff
	double  dMmapLatitude;
	double  dMmapLongitude;
	int     mmapAccuracy;
	

	private int         mArfcn = -1;
	private int         mBsic = -1;
	private int         mUarfcn = -1;
	private int         mEarfcn = -1;
	
 
	private Method mGetArfcn = null;
	private Method mGetEarfcn = null;
	private Method mGetUarfcn = null;

	
    /**
     * Five decimals. For example, 37.123456 formats as 37.12346.
     */
    DecimalFormat mLatFormat = new DecimalFormat("##0.00000");
    DecimalFormat mLonFormat = new DecimalFormat("##0.00000");

	
	/**
	 * infoType 1 shows the operator and 2 or 3 show the base station. Any other value leaves only
	 * the spinner.
	 */
	private void showLine6(int infoType) {
		// "MCC:MNC "
		// "BAD " + "(" +
		// "LAT " + Integer.toHexString(bsLatRaw).toUpperCase() +
		// " LONG " + Integer.toHexString(bsLonRaw).toUpperCase() + ")"
		// "BASE N/A"
		// "BASE " + mLatFormat.format(bsLatitude) + " " + mLonFormat.format(bsLongitude)
		
		StringBuilder sb = new StringBuilder(64);
	    switch (infoType) {
	     case 0:
	    	 break;
	     case 1:
			 // A negative MCC or MNC, or an operator string of 3 characters or fewer, shows the
			 // raw operator string instead of parsed codes.
			 if (nMCC < 0 || nMNC < 0) {
			 	sb.append("NetworkOperator ");
			 	sb.append(mNetworkOperator);
			 }
			 else if (mNetworkOperator.length() > 3) {
				 sb.append("MCC:MNC ");
				 sb.append(nMCC);
				 sb.append(":");
				 sb.append(nMNC);
			 }
			 else {
			  sb.append("NetworkOperator ");
			  sb.append(mNetworkOperator);
			 }
			 sb.append(" ");
			 sb.append(mNetworkOperatorName);
	    	break;
	     case 2:
	     case 3:
	    	 if (bBaseCoordinateFlag) {
		    	 sb.append("BASE ");
		    	 sb.append(mLatFormat.format(bsLatitude));
		    	 sb.append(" ");
		    	 sb.append(mLonFormat.format(bsLongitude));
		    	 // Distance and direction are added only with a phone fix from GPS or the fused
		    	 // provider. A zero latitude or longitude is treated as no fix.
		    	 if (dLatitude != 0.0 && dLongitude != 0.0 && 
		    		 		(bGpsFlag || bFusedFlag)) {
	    		   int iDist = (int) earthDistance(dLatitude, dLongitude,
	    					bsLatitude, bsLongitude);
	    		   String cmp = earthDirection(dLatitude, dLongitude,
	    					bsLatitude, bsLongitude);
	    		   sb.append(" d ");
	    		   sb.append(iDist);
	    		   sb.append(" ").append(cmp);
		    	 }
		    	 if (bBaseCoordinateFixed) {
		    		 sb.append(" (FXD)");
		    	 }
		    	 if (bBaseCoordinateOracle) {
		    		 sb.append(" (TBL)");
		    	 }
	     	 }
	    	 else if ( ((bsLatRaw == 0) || (bsLatRaw == Integer.MAX_VALUE)) &&
	    			 ((bsLonRaw == 0) || (bsLonRaw == Integer.MAX_VALUE))
	    			 ) {
		    	 sb.append("BASE ");
		    	 sb.append("N/A");
	    	 }
	    	 else {
		    	 sb.append("BAD ");
		    	 sb.append("(");
		    	 sb.append("LAT ");
		    	 sb.append(Integer.toHexString(bsLatRaw).toUpperCase(Locale.US));
		    	 sb.append(" LONG ");
		    	 sb.append(Integer.toHexString(bsLonRaw).toUpperCase(Locale.US));
		    	 sb.append(")");
	    	 }
	    	break;
	     default:
	    }
	    // Each line has its own counter, and "& 3" cycles it through the four spinner frames, so a
	    // changing glyph shows that the line was redrawn. The mask keeps the index within 0..3
	    // even after the counter overflows to a negative value. For example, count 5 gives 5 & 3 =
	    // 1, which is " /".
	    sb.append(mSpinner[ lCount++ & 3]);
        String str = sb.toString();
	    txtMessage6.setText(str);    // Line 6
	    
	    if (DBG) {
	    	if (infoType == 2) {
	    		str += " (Lat/Lon Raw " + bsLatRaw + " " + bsLonRaw + ")";
	    	}
	    	Log.d("Line 6", str);
	    }
	}
	

	
	
	private void showLine7(int mmapCode, int phoneType) {
		// "MMAP "  
		// mCount Latitude Longitude Accuracy_in_Meters
		// mCount ERROR_CODE for Phone_Type
		StringBuilder sb = new StringBuilder("MMAP ");
		if (mmapCode == 0) {
			if (dMmapLatitude == 0 && dMmapLongitude == 0) {
				return;
			}
		    sb.append(mLatFormat.format(dMmapLatitude));
		    sb.append(" ");
    	    sb.append(mLonFormat.format(dMmapLongitude));
    	    sb.append(" ");
		    sb.append("s ");
		    sb.append(mmapAccuracy);
		}
		else {
		   // Codes 0..9 index the ten entries of mmapErrorCode. Other codes are printed as
		   // numbers.
		   if (mmapCode >= 0 && mmapCode <= 9) {
		       sb.append(mmapErrorCode[mmapCode]);
		   }
		   else {
			  sb.append(mmapCode).append(" (").append(mmapCode).append(")");
		   }
		   sb.append(" for ");
		    
		   switch (phoneType) {
		     case TelephonyManager.PHONE_TYPE_GSM:
		    	sb.append("GSM ");
		    	if (mMCC > 0 && mMNC > 0) {
		    	  sb.append(nMCC);
		    	  sb.append(":");
		    	  sb.append(nMNC);
		    	  sb.append(" ");
		    	}
		    	sb.append(LAC);
		    	sb.append(":");
		    	sb.append(CID);
		    	break;
		     case TelephonyManager.PHONE_TYPE_CDMA:
				sb.append("CDMA ");
				sb.append(SID);
				sb.append(":");
				sb.append(NID);
				sb.append(":");
				sb.append(BID);
				break;
	       case 4:  // LTE
				sb.append("LTE ");
				if (mMCC > 0 && mMNC > 0) {
					sb.append(nMCC);
					sb.append(":");
					sb.append(nMNC);
					sb.append(" ");
				}
				sb.append(TAC);
				sb.append(":");
				sb.append(CI);
				break;
		     default:
		    	// N/A
		    }
		}
		sb.append(mSpinner[ mCount++ & 3]);
        String str = sb.toString();
	    txtMessage7.setText(str);  // Line 7
	    
	    if (DBG) {
	    	if (mmapCode == 0) {
		    	switch (phoneType) {
		    	  case TelephonyManager.PHONE_TYPE_GSM:
		    		str += " GSM: " + nMCC + ":" + nMNC + 
		    				" " + LAC + ":" + CID;
		    		break;
		    	  case TelephonyManager.PHONE_TYPE_CDMA:
		    			str += " CDMA: " + SID + ":" + NID + ":" + BID ;
		    			break;
				    case 4:  // LTE
				    		str += " LTE: " + nMCC + ":" + nMNC +
				    				" " + TAC + ":" + CI;
				    		break;
		    	}
	    	}
	    	else {
	    		str += "mmapCode " + mmapCode;
	    	}
	    	Log.d("Line 7", str);
	    }
	}
	

	private void showLine8 () {
		// "IP local external"
		// "IP local MCC:MNC XX:XX XX:XX (SIM)"
		
		
		StringBuilder sb = new StringBuilder("IP ");
		if (localIP != null)
		   sb.append(localIP);
		// An external address is shown only when it is shorter than 16 characters. Otherwise the
		// network codes, and the SIM codes if they differ, take its place.
		if (externalIP != null && externalIP.length() < 16) {
		   sb.append(" ");
		   sb.append(externalIP);
		   // drop a trailing newline
		   int n = sb.length();
		   // The buffer starts with "IP ", so n is at least 3 here.
		   if (sb.charAt(n-1) == '\n') {
			   sb.deleteCharAt(n-1);
		   }
		}
		else {
		   sb.append(" MCC:MNC ");
		   sb.append(nMCC);
		   sb.append(":");
		   sb.append(nMNC);
		   // SIM values only when they differ from the network ones
		   if (sMCC != nMCC || sMNC != nMNC) {
		      sb.append(" ");
		      sb.append(sMCC);
		      sb.append(":");
		      sb.append(sMNC);
		      sb.append(" (SIM)");
		   }
		}
		sb.append(mSpinner[ zCount++ & 3]);
	    String str = sb.toString();
	    txtMessage8.setText(str);
	}
	
	

	private void showLine9 (boolean bLogFlag) {
		// " WiF||BAT||PWR||USB XX% X.XX V XX C technology"
		
		StringBuilder sb = new StringBuilder(64);
		
		// 0 means running on battery. A value combining several plug flags falls through to "???".
		switch (iPlugged)
		{
		case 0:
			sb.append("BAT ");
			break;
		case BatteryManager.BATTERY_PLUGGED_AC:
			sb.append("PWR ");
			break;
		case BatteryManager.BATTERY_PLUGGED_USB:
			sb.append("USB ");
			break;
		case BatteryManager.BATTERY_PLUGGED_WIRELESS:
			sb.append("WiF ");
		    break;
		default:
			sb.append("??? ");
			break;
		}
		
		sb.append(mPercentage);
		sb.append("% ");
		sb.append(fVoltage);
		sb.append(" V ");
		// Whole temperatures print without ".0". For example, 31.0 prints as 31, and 31.5 stays
		// 31.5.
		if (isInteger(fTemperature)) {
		   sb.append((int) fTemperature);
		   
		}
		else {
		   sb.append(fTemperature);
		}
		sb.append(" C ");
		sb.append(sTechnology);
		sb.append(mSpinner[ bCount++ & 3]);
        String str = sb.toString();
        txtMessage9.setText(str);
        
        if (bLogFlag && DBG) {
            Log.d("Line 9", str);
        }
	}
	
	
	private void showLine10 () {
		// "LTE MCC:MNC TAC:CI (Hex) PCI"
		// "XG MCC:MNC"
        
		StringBuilder sb = new StringBuilder(64);
		if (TAC > 0 && CI > 0 && mSignalStrength > 0) {
			
			sb.append("LTE ");
			sb.append(mMCC);
			sb.append(":");
			sb.append(mMNC);
			sb.append(" ");
			sb.append(TAC);
			sb.append(":");
			sb.append(CI);
			sb.append (" (0x");
			sb.append(Integer.toHexString(CI).toUpperCase(Locale.US));
			sb.append(") ");
			sb.append(PCI);
			guessCarrier_cdma(SID);
			if (mVerizonFlag) {
				int lBID = makeupBID(CI);
				if (lBID > 0) {
					sb.append(" (").append(lBID).append(")");
				}
			}
		}
		else {
		    int mG = decodeNetworkClass(mNetworkType);
			sb.append(mG);
			sb.append("G ");
			
			if (mMCC > 0 && mMNC > 0) {
			  sb.append(mMCC);
		      sb.append(":");
		      sb.append(mMNC);
			}
			else {
			  sb.append(sMCC);
		      sb.append(":");
		      sb.append(sMNC);
		      sb.append(" (SIM)");
			}
		}
		sb.append(mSpinner[ xCount++ & 3]);
		String str = sb.toString();
        txtMessage10.setText(str);
        str10Saved = str;
	}
	
	
	private void showLine11(boolean bLogFlag, boolean bFromCellInfo) {
		// "LTE SS XX RP XXX RQ XX SN XX.X CQ -1"
		// "3G NETWORK_TYPE"
		String TAG = "showLine11";
		StringBuilder sb = new StringBuilder(64);
		if (TAC > 0
				&& CI > 0
				&& mSignalStrength > 0
		  ) {
			
			sb.append("LTE SS ");
			// Padding keeps the columns aligned. A one-digit strength gets a leading space, and an
			// RSRP above -100, such as -95, gets an extra space to match the width of -105.
			if (mSignalStrength >= 0 && mSignalStrength < 10) {
			   sb.append(" ");
			}
			sb.append(mSignalStrength);
			if (mRSRP > -100) {
				sb.append(" ");
		    }
		    sb.append(" RP ");
		    sb.append(mRSRP); 
		    if (mRSRQ > -10) {
		      sb.append(" ");
		    }
		    sb.append(" RQ ");
		    sb.append(mRSRQ);
		    sb.append(" SN ");
		    // RSSNR is printed in tenths, so 125 becomes 12.5. The padding (one space at 100 or
		    // more, two for 0..99, one for -99..-1, none below) keeps the field width constant.
		    if (mRSSNR >= 100) {
		    	sb.append(" ");
		    }
		    else if (mRSSNR >= 0) {
		    	sb.append("  ");
		    }
		    else if (mRSSNR > -100) {
		    	sb.append(" ");
		    }
		    sb.append(mRSSNR/10f);
		    sb.append(" CQ ");
		    sb.append(mCQI);
		    if (mLteTimingAdvance >= 0) {
		       sb.append(" TA ");
		       sb.append(mLteTimingAdvance);
		     }
			if (DBG && bFromCellInfo) {
				sb.append(" (IN) ");
			}
		}
		else {
			if (DBG) {
				Log.w(TAG, " TAC " + TAC + " CI " + CI + " SS " + mSignalStrength + " RP " + mRSRP + " RQ " + mRSRQ + " RSSNR " + mRSSNR);
			}
		    int mG = decodeNetworkClass(mNetworkType);
			sb.append(mG);
			sb.append("G ");
			sb.append(decodeNetworkType(mNetworkType));
		}
		sb.append(mSpinner[ yCount++ & 3]);
		String str = sb.toString();
        txtMessage11.setText(str);
        
        if (bLogFlag && DBG) {
        	Log.d("Line 10 & 11", str10Saved + " " + str);
        }
		
	}
	
	

	
	/**
	 * A float argument is widened to double. NaN and infinities give false.
	 */
	private boolean isInteger(double x) {
		return ((x % 1 == 0));
	}
	
	
	
	private String makeCellHeadline () {    
		// The column order here must match the append order in makeRow exactly, because rows carry
		// no names.
		return  "id,source,mUTC,connection,c_dt,MCC,MNC,LAC,CID,PSC," +
				"SID,NID,BID,s_dt,gsmSS,gsmBER,Cdma_Lat,Cdma_Lon,CDMA_dBm,CDMA_Ecio," +
				"EvDo_dBm,EvDo_Ecio,EvDo_Snr," +
				"TAC,CI," + 
				"PCI,lteSS," +
				"lteRsrp,lteRsrq,lteRssnr,lteCqi," +
				"n_dt,NetworkType,g_dt,Provider,Phone_Lat,Phone_Lon,Phone_Alt,Accuracy,Speed,Bearing,UsedSats,TrackedSats," +
				"mmap_Lat,mmap_Lon," +
				"ARFCN," + 
				"BSIC," + 
				// version
				"2.3.483\n";  
		}
	
	/**
	 * Every column's comma is always written, even when the value is left empty, so each row has
	 * the same column count as the headline.
	 */
	private String makeRow (Reason reason) { 

		  int c_dt = 0;
		  int s_dt = 0;
		  int n_dt = 0;
		  int g_dt = 0;
		  // avoid meaningless value
		  if (cTime != 0) {
		     c_dt = (int) (mTime - cTime);
		  }
		  if (sTime != 0) {
			s_dt = (int) (mTime - sTime);
		  }
		  if (nTime != 0) {
			n_dt = (int) (mTime - nTime);
		  }
		  if (gTime != 0) {
			g_dt = (int) (mTime - gTime);
		  }
		  
		  StringBuilder sb =  new StringBuilder(300);

		  sb.append(cell_row_id);
		  sb.append(",");
		  sb.append(reason.toString());
		  sb.append(",");
		  sb.append(mTime);
		  sb.append(",");
		  sb.append(decodePhoneType(mCellConnectionType));
		  sb.append(",");
		  sb.append(c_dt);
		  sb.append(",");
		  
		  // Identifiers that are not positive are left as empty columns.
		  if (mMCC > 0)     	sb.append(mMCC);
		  sb.append(",");
		  if (mMNC > 0)    	sb.append(mMNC);
		  sb.append(",");
		  if (LAC > 0)    	sb.append(LAC);
		  sb.append(",");
	      if (CID > 0)    	sb.append(CID);
		  sb.append(",");
		  if (PSC > 0)    	sb.append(PSC);
		  sb.append(",");
	      if (SID > 0)    	sb.append(SID);
		  sb.append(",");
		  if (NID > 0)    	sb.append(NID);
		  sb.append(",");
		  if (BID > 0)		sb.append(BID);
		  sb.append(",");
		  sb.append(s_dt);
		  sb.append(",");
		  // 99 is treated as unknown signal. For the bit error rate, 0 is also left empty.
		  if (gsmSignalStrength != 99) {
			 sb.append(gsmSignalStrength);
		  }
		  sb.append(",");
		  if (gsmBitErrorRate != 99 && gsmBitErrorRate != 0) {
			 sb.append(gsmBitErrorRate);
		  }
		  sb.append(",");
		  // The Cdma_Lat and Cdma_Lon columns hold decoded degrees when the base coordinate is
		  // set, and raw integers otherwise. Integer.MAX_VALUE leaves a column empty.
		  if (bBaseCoordinateFlag) {
			if (bsLatRaw != Integer.MAX_VALUE)   	sb.append(bsLatitude);
			sb.append(",");
			if (bsLonRaw != Integer.MAX_VALUE)   	sb.append(bsLongitude);
		  }
		  else {
			if (bsLatRaw != Integer.MAX_VALUE)   	sb.append(bsLatRaw);
			sb.append(",");
			if (bsLonRaw != Integer.MAX_VALUE)   	sb.append(bsLonRaw);
		  }		  
		  sb.append(",");
		  if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE)	sb.append(cdmaDbm);
		  sb.append(",");
		  if (cdmaEcio > -160 && cdmaEcio != Integer.MAX_VALUE) sb.append(cdmaEcio);
		  // EvDO
		  sb.append(",");
		  if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE)	sb.append(evdoDbm);
		  sb.append(",");
		  if (evdoEcio > 0 && evdoEcio != Integer.MAX_VALUE) sb.append(evdoEcio);
		  sb.append(",");
		  if (evdoSnr > 0 && evdoSnr != Integer.MAX_VALUE) sb.append(evdoSnr);

		  sb.append(",");
		  if (TAC > 0 && TAC != Integer.MAX_VALUE) sb.append(TAC);
		  sb.append(",");
		  if (CI > 0 && CI != Integer.MAX_VALUE) sb.append(CI);
		  sb.append(",");
		  if (PCI > 0 && PCI != Integer.MAX_VALUE) sb.append(PCI);
		  sb.append(",");
		  // LTE
		  if (bIsLte) {
		    sb.append(mSignalStrength);
		    sb.append(",");
		    sb.append(mRSRP);
		    sb.append(",");
		    sb.append(mRSRQ);  
		    sb.append(",");
		    sb.append(mRSSNR);
		    sb.append(",");
		    if (mCQI > 0 && mCQI != Integer.MAX_VALUE) sb.append(mCQI);
		  }
		  else {
		    sb.append(",");
		    sb.append(",");
		    sb.append(",");
		    sb.append(",");
		  }
		  sb.append(",");
		  sb.append(n_dt);
		  sb.append(",");
		  sb.append(decodeNetworkType(mNetworkType));
		  sb.append(",");
		  sb.append(g_dt);
		  sb.append(",");
		  // sNLT takes precedence over mProvider in the Provider column.
		  if (sNLT != null) {
	          sb.append(sNLT);
		  }
		  else {
		     sb.append(mProvider);
		  }
		  sb.append(",");
		  // phone coordinates
		  sb.append(dLatitude);
		  sb.append(",");
		  sb.append(dLongitude);
		  sb.append(",");
		  // Negative values mean not available and leave the column empty. Whole numbers print
		  // without ".0".
		  if (mAltitude >= 0) {
			 if (isInteger(mAltitude)) 
				 sb.append((int) mAltitude);
			 else
				 sb.append(mAltitude);
		  }
		  sb.append(",");
		  if (mAccuracy >= 0) {
			 if (isInteger(mAccuracy)) 
				 sb.append((int) mAccuracy);
			 else
			     sb.append(mAccuracy);
		  }
		  sb.append(",");
		  if (mSpeed >= 0)  sb.append(mSpeed);
		  sb.append(",");
		  if (mBearing >= 0)  sb.append(mBearing);
		  sb.append(",");
		  if (xSatellites > 0)  sb.append(xSatellites);
		  sb.append(",");
		  if (nSatellites > 0)  sb.append(nSatellites);
		  
		  sb.append(",");
		  // Both branches write two separators, so the mmap columns keep their place whether or
		  // not a position is present.
		  if (bShowMmapInfo && dMmapLatitude != 0 && dMmapLongitude != 0) {
		     sb.append(dMmapLatitude);
			 sb.append(",");
			 sb.append(dMmapLongitude);
			 sb.append(",");
		  }
		  else {
		    sb.append(",");
		    sb.append(",");	 
		  }
		  // Without any of the reflective getters, ARFCN and BSIC stay empty. Otherwise the ARFCN
		  // column takes the first non-negative value of EARFCN, UARFCN and ARFCN, in that order.
		  if (mGetArfcn == null && mGetUarfcn == null && mGetEarfcn == null) {
				  sb.append(",");
				  sb.append(",");
		  }
		  else {
			 if (mEarfcn >= 0) {
				 sb.append(mEarfcn);
	         }
			 else if (mUarfcn >= 0) {
				sb.append(mUarfcn);
		     }
		     else if (mArfcn >= 0) {
			    sb.append(mArfcn);
		     }
		     sb.append(",");
		     if (mBsic >= 0) sb.append(mBsic);
		     sb.append(",");
		  }
		  sb.append("\n");

		  String str = sb.toString();  
		  return str;  
	}

}
