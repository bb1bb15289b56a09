/*
 * Default notification channel with no behavior of its own beyond its return values: initialize
 * always returns true, sendMessage always returns false without sending anything, and stop has no
 * effect. Each catch block only rethrows, so exceptions pass through unchanged.
 */
package com.melrelix.agents.data.notify;

import java.util.Hashtable;
import java.util.Vector;

public class channelBase
{
    public boolean initialize(final Hashtable hashtable, final StringBuffer sb) {
        try {
            return true;
        }
        catch (IllegalArgumentException | NullPointerException ex) {
            throw ex;
        }
    }
    
    public boolean sendMessage(final Vector recipients, final String subject, final String body, final Vector attachments, final StringBuffer sb) {
        try {
            return false;
        }
        catch (IllegalArgumentException | NullPointerException ex) {
            throw ex;
        }
    }
    
    public void stop() {
        try {}
        catch (IllegalArgumentException ex) {
            throw ex;
        }
    }
}
