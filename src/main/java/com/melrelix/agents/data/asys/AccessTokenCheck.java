/*
 * Decides whether renaming source to target is authorized. Equal names always pass. Otherwise, if
 * the ADMIN_DELETE token on source or the ADMIN_CREATE token on target is missing, that token is
 * added, the state is set to 7, and the method returns false. Both checks run, so both tokens can
 * be requested in one call.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.base.asysTransState;

public class AccessTokenCheck {
   public static boolean checkRenameAccess(asysTransState state, String source, String target) {
      try {
         boolean granted = true;
         if (!source.equals(target)) {
            if (state.m_auth.getAccessToken(source, "ADMIN_DELETE") == null) {
               state.m_auth.addAccessToken(source, "ADMIN_DELETE");
               state.m_state = 7;
               granted = false;
            }

            if (state.m_auth.getAccessToken(target, "ADMIN_CREATE") == null) {
               state.m_auth.addAccessToken(target, "ADMIN_CREATE");
               state.m_state = 7;
               granted = false;
            }
         }

         return granted;
      } catch (IndexOutOfBoundsException e) {
         throw e;
      } catch (IllegalArgumentException e) {
         throw e;
      } catch (NullPointerException e) {
         throw e;
      }
   }
}
