// Stand-in for the ACTIV middleware's message validator (a reusable reader of messages).
package com.activfinancial.middleware.activbase;

public class MessageValidator {
}
