// Stand-in for the RFA Java client: a provider's interest in its command errors.
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Handle;
import com.reuters.rfa.common.Token;
import com.reuters.rfa.omm.OMMMsg;

public class OMMErrorIntSpec {

}
