/*
 * Creates a device install ID once and persists it through TMUtility, then reports whether this
 * install is new. The constructor restores the stored ID and status flag, or else builds a fresh
 * ID and stores it with status "new". getInstallIsNew reports "new" once and then persists "old",
 * so later calls and later constructions report "old".
 */
package com.melnovio.tracking.environment;

import com.melnovio.tracking.core.util.TMUtility;

import java.security.SecureRandom;

/**
 *
 * Class TMInstallId.
 * Generate and maintain an install ID
 *
 */

public class TMInstallId {
    private String myInstallId;
    private String myInstallIDStatus;

    private TMUtility myUtilities;

    public TMInstallId(TMUtility aTMUtility) {
        myUtilities = aTMUtility;
        if(myUtilities.isStored("TMInstallId")) {
            myInstallId = myUtilities.restore("TMInstallId");
            if(myUtilities.isStored("TMInstallIdNew")) {
                myInstallIDStatus = myUtilities.restore("TMInstallIdNew");
            }
            else {
                // An ID stored without a status flag is treated as already reported.
                myInstallIDStatus = "old";
            }
        }
        else {
            // The ID is all digits: the current millisecond count followed by 16 random decimal
            // digits.
            myInstallId = System.currentTimeMillis() + getRandomSequence(16);
            myInstallIDStatus = "new";
            myUtilities.store("TMInstallId", myInstallId);
            myUtilities.store("TMInstallIdNew", "new");
        }
    }

    public final String getInstallIsNew(){
        String myInstallIDStatus;
        // Any status other than "old", including a restored "new", is reported as "new" and
        // flipped to "old".
        if(this.myInstallIDStatus.equals("old")) {
            myInstallIDStatus = this.myInstallIDStatus;
        }
        else {
            this.myInstallIDStatus = "old";
            myUtilities.store("TMInstallIdNew", "old");
            myInstallIDStatus = "new";
        }
        return myInstallIDStatus;
    }

    public final String getInstallId(){
        return myInstallId;
    }

    private final String getRandomSequence(int length) {

        StringBuilder result = new StringBuilder();

        SecureRandom rand = new SecureRandom();

        for (int i=0; i<length; i++) {
            // nextInt(10) yields one digit from 0 to 9, so the result has exactly length digits.
            result.append(rand.nextInt(10));
        }
        return result.toString();
    }
}
