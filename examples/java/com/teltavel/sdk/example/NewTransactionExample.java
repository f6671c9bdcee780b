/*
 * Runs one online sale from the command line. It builds a Dispatcher on the SDK home, fills a
 * NewTransaction request from the arguments, sends it and prints six of the response fields.
 */
package com.teltavel.sdk.example;

import com.teltavel.sdk.framework.Dispatcher;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;

/**
 * The SDK's example: one online transaction, over HTTPS (INTERNET) or, with "intranet" last, over TCP (INTRANET).
 * Usage: NewTransactionExample <home> <cardNumber> <expiry MMYY> <amount in cents> <orderNumber> [intranet]
 */
public class NewTransactionExample
{
	public static void main(String[] args) throws Exception
	{
		// Any sixth argument selects INTRANET, whatever its text. With exactly five arguments the
		// mode is INTERNET.
		Dispatcher dispatcher = new Dispatcher(args[0], args.length > 5 ? NetMode.INTRANET : NetMode.INTERNET);
		RequestIF request = dispatcher.createRequest("NewTransaction");
		request.setField("CardNumber", args[1]);
		request.setField("Expiry", args[2]);
		request.setField("Amount", args[3]);
		request.setField("MerchantOrderNumber", args[4]);
		ResponseIF response = dispatcher.processRequest(request);
		String[] fields = { "MerchantOrderNumber", "Amount", "ApprovalStatus", "AuthCode", "ResponseCode", "ResponseMessage" };
		for (String field : fields)
			System.out.println(field + ": " + response.getField(field));
		// The dispatcher is disposed only after every field is printed, so an exception earlier
		// skips this call.
		dispatcher.dispose();
	}
}
