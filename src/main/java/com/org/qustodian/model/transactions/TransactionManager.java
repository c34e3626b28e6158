/*
 * Queues transaction events and turns them into XML for upload. addTransaction keeps each event in
 * the pending list and also inserts it into the database. transactionsToXml serialises everything
 * waiting, moves the pending transactions into the being-sent list and empties the pending list.
 * Being-sent transactions are repeated at the front of every later batch until
 * removeAllTransactions clears them, so the expected order is add, dumpToXml, then
 * removeAllTransactions. The new…Transaction factories build events stamped with the current time
 * but do not queue them.
 */
package com.org.qustodian.model.transactions;

import android.content.Context;

import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model_db.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class TransactionManager {

	/**
	 * Single shared instance created lazily by getInstance; the Context from the first call is the
	 * one kept, and later contexts are ignored.
	 */
	private static TransactionManager _instance = null;

	boolean bSendingTransactions = false;

	private Context _context;
	/**
	 * Transactions already serialised into an earlier batch, held until removeAllTransactions.
	 */
	private Vector<Transaction> _transactionsBeingSent;
	/**
	 * Transactions added since the last serialisation.
	 */
	private Vector<Transaction> _transactions;

	public static TransactionManager getInstance(Context context) {
		if (_instance == null) {
			_instance = new TransactionManager(context);
		}
		return _instance;
	}

	public TransactionManager(Context context) {
		_context = context;
		_transactionsBeingSent = new Vector<Transaction>();
		_transactions = new Vector<Transaction>();
		ActionExecute actionEx = new ActionExecute(context);
		// Hands the fresh pending list to ActionExecute before any addTransaction call, so stored
		// entries it adds come ahead of new ones.
		actionEx.getTransactionsFromDB(_transactions);
	}

	public void addTransaction(Transaction t) {

		// Null is ignored, so the factories' null results can be passed straight in.
		if (t != null) {
			_transactions.addElement(t);
			DBHelper dbHelper = new DBHelper(_context);
			dbHelper.insertTransaction(t);
			// A new DBHelper is opened and closed for every single insert.
			dbHelper.closeDB();
		}
	}

	public String transactionsToXml() {
		// Only the pending list is checked, so with nothing new this returns null even while
		// being-sent transactions remain.
		if (_transactions.size() == 0)
			return null;
		StringBuffer sb = new StringBuffer();
		// -1 marks that no message element is open. Consecutive non-invite transactions with the
		// same message and campaign ids share one element, and its expiration_date comes from the
		// first of them.
		int currMsgId = -1;
		int currCampId = -1;
		Transaction t = null;
		// Transactions from a previous, unconfirmed send are included again
		for (int i = 0; i < _transactionsBeingSent.size(); i++) {
			t = _transactionsBeingSent.elementAt(i);
			if (t.getTransType() == Transaction.TRANSTYPE_FRIEND_INVITED) {
				if (currMsgId != -1) {
					sb.append("</message>");
					currMsgId = -1;
				}
				sb.append("<user_transactions>");
				sb.append(t.toXml());
				sb.append("</user_transactions>");
			} else {

				// Only adjacent transactions merge; ids 5, 6, 5 produce three message elements.
				// Product transactions keep message and campaign ids 0, so they are wrapped in a
				// message element with message_id 0.
				if (t.getCampaignID() != currCampId || t.getMsgID() != currMsgId) {
					if (currMsgId != -1) {
						sb.append("</message>");
					}
					currMsgId = t.getMsgID();
					currCampId = t.getCampaignID();
					sb.append("<message message_id=\"");
					sb.append(currMsgId);
					sb.append("\" campaign_id=\"");
					sb.append(currCampId);
					sb.append("\" expiration_date=\"");
					sb.append(formatDate(t.getExpirationDate()));
					sb.append("\">");
				}
				sb.append(t.toXml());
			}
		}

		// Trace: pending [opened m5 c2, shown m5 c2, invite, opened m6 c2] gives message 5 holding
		// two fragments, then </message> and a user_transactions block, then message 6 closed
		// after the loop. currMsgId and currCampId carry over from the first loop, so a group can
		// continue across the two lists.
		for (int i = 0; i < _transactions.size(); i++) {
			t = _transactions.elementAt(i);
			if (t.getTransType() == Transaction.TRANSTYPE_FRIEND_INVITED) {
				if (currMsgId != -1) {
					sb.append("</message>");
					currMsgId = -1;
				}

				sb.append("<user_transactions>");
				sb.append(t.toXml());
				sb.append("</user_transactions>");
			} else {

				if (t.getCampaignID() != currCampId || t.getMsgID() != currMsgId) {
					if (currMsgId != -1) {
						sb.append("</message>");
					}
					currMsgId = t.getMsgID();
					currCampId = t.getCampaignID();
					sb.append("<message message_id=\"");
					sb.append(currMsgId);
					sb.append("\" campaign_id=\"");
					sb.append(currCampId);
					sb.append("\" expiration_date=\"");
					sb.append(formatDate(t.getExpirationDate()));
					sb.append("\">");
				}
				sb.append(t.toXml());
			}
			// Each pending transaction moves to the being-sent list as it is written, which is
			// what makes it repeat in later batches.
			_transactionsBeingSent.add(t);
		}

		// t is the last pending transaction, never null here because the size check above ensures
		// the loop ran. If it was an invite, its branch already closed any open message.
		if (currMsgId != -1 && t.getTransType() != Transaction.TRANSTYPE_FRIEND_INVITED) {
			sb.append("</message>");
		}

		_transactions.removeAllElements();

		return sb.toString();
	}

	public String dumpToXml() {
		String s;
		// Serialising also moves pending transactions to being-sent, so calling this changes state
		// even if the result is never sent.
		String transXml = transactionsToXml();
		if (transXml != null) {
			ActionExecute actionEx = new ActionExecute(_context);
			User user = actionEx.GetUserFromDB();
			String prefix;
			// Country 1 gives prefix 0034; any other value, including 0, gives 0044.
			if (user.getCountry() == 1) {
				prefix = "0034";
			} else {
				prefix = "0044";
			}
			StringBuffer sb = new StringBuffer();
			sb.append("<transactions user_id=\"");
			sb.append(user.getId());
			sb.append("\" country=\"");
			sb.append(prefix);
			sb.append("\">");
			sb.append(transXml);
			sb.append("</transactions>");
			s = sb.toString();
		} else {
			s = null;
		}

		return s;
	}

	public void removeAllTransactions() {
		// Only the being-sent list is cleared; pending transactions added since the last batch
		// stay queued.
		_transactionsBeingSent.removeAllElements();
	}

	public int getTransactionsRemaining() {
		// Counts only pending transactions; locking the Vector's own monitor matches the lock its
		// methods take.
		synchronized (_transactions) {
			int trans = _transactions.size();
			return trans;
		}
	}

	public static String formatDate(long date) {
		// A new formatter per call, because SimpleDateFormat is not thread-safe. The Z is a
		// literal letter, so the time zone is set to GMT; 0 formats as 1970-01-01T00:00:00Z.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date(date));
	}

	public Transaction newFriendInvitedTransaction(String msisdn) {
		Transaction t = new Transaction(Transaction.TRANSTYPE_FRIEND_INVITED);
		// A null msisdn throws here from Hashtable before the equals check below.
		t.setParam("msisdn", msisdn);
		t.setTransactionDate(System.currentTimeMillis());
		// Empty msisdn gives share service 5, anything else 0; status is 1 either way.
		if(msisdn.equals(""))
			t.setShareService(5);
		else
			t.setShareService(0);
		t.setShareStatus(1);
		return t;
	}

	public Transaction newShareMessageTransaction(int campaignId, int messageId, long expirationDate) {
		Transaction t = new Transaction(Transaction.TRANSTYPE_SHARE_MESSAGE);
		t.setCampaignID(campaignId);
		t.setMsgID(messageId);
		t.setExpirationDate(expirationDate);
		t.setTransactionDate(System.currentTimeMillis());
		// Uses the same type code as newLikeTransaction and differs only in share service (5
		// versus 1), which toXml does not write.
		t.setShareService(5);
		t.setShareStatus(1);
		return t;
	}

	public Transaction newLikeTransaction(int campaignId, int messageId, long expirationDate) {
		Transaction t = new Transaction(Transaction.TRANSTYPE_SHARE_MESSAGE);
		t.setCampaignID(campaignId);
		t.setMsgID(messageId);
		t.setExpirationDate(expirationDate);
		t.setTransactionDate(System.currentTimeMillis());
		t.setShareService(1);
		t.setShareStatus(1);
		return t;
	}

	
	public Transaction newMsgReceivedTransaction(int messageId, int campaignId, long expirationDate, int status) {
		Transaction t = null;
		// Returns null unless messageId is positive; a status of 0 is left out of the parameters.
		if (messageId > 0) {
			t = new Transaction(Transaction.TRANSTYPE_MSG_RECEIVED);
			t.setCampaignID(campaignId);
			t.setMsgID(messageId);
			t.setExpirationDate(expirationDate);
			t.setTransactionDate(System.currentTimeMillis());
			if(status != 0)
				t.setParam("status", String.valueOf(status));
		}
		return t;
	}

	public Transaction newMsgOpenedTransaction(Message m) {
		Transaction t = null;
		if (m != null) {
			t = new Transaction(Transaction.TRANSTYPE_MSG_OPENED);
			t.setCampaignID(m.getCampaignId());
			t.setMsgID(m.getMessageId());
			t.setExpirationDate(m.getExpirationDate());
			t.setTransactionDate(System.currentTimeMillis());
		}
		return t;
	}

	public Transaction newScrShownTransaction(int messageId, int campaignId, int screenId, long expirationDate) {
		Transaction t = null;
		// Like most factories below, returns null unless both messageId and screenId are positive.
		if (messageId > 0 && screenId > 0) {
			t = new Transaction(Transaction.TRANSTYPE_SCR_SHOWN);
			t.setCampaignID(campaignId);
			t.setMsgID(messageId);
			t.setExpirationDate(expirationDate);
			t.setTransactionDate(System.currentTimeMillis());
			t.setParam("screen_id", String.valueOf(screenId));
		}
		return t;
	}

	/**
	 * Video events store the user id and leave the expiration date at 0.
	 */
	public Transaction newVideoSkippedTransaction(int messageId, int campaignId, int screenId, int userID) {
		Transaction t = null;
		if (messageId > 0 && screenId > 0) {
			t = new Transaction(Transaction.TRANSTYPE_VIDEO_SKIPPED);
			t.setCampaignID(campaignId);
			t.setMsgID(messageId);
			t.setUserID(userID);
			t.setTransactionDate(System.currentTimeMillis());
			t.setParam("screen_id", String.valueOf(screenId));
		}
		return t;
	}
	
	public Transaction newVideoShownTransaction(int messageId, int campaignId, int screenId, int userID) {
		Transaction t = null;
		if (messageId > 0 && screenId > 0) {
			t = new Transaction(Transaction.TRANSTYPE_VIDEO_SHOWN);
			t.setCampaignID(campaignId);
			t.setMsgID(messageId);
			t.setUserID(userID);
			t.setTransactionDate(System.currentTimeMillis());
			t.setParam("screen_id", String.valueOf(screenId));
		}
		return t;
	}

	public Transaction newScrNotInterestedTransaction(int messageId, int campaignId, int screenId, long expirationDate) {
		Transaction t = null;
		if (messageId > 0 && screenId > 0) {
			t = new Transaction(Transaction.TRANSTYPE_SCR_NOTINTERESTED);
			t.setCampaignID(campaignId);
			t.setMsgID(messageId);
			t.setExpirationDate(expirationDate);
			t.setTransactionDate(System.currentTimeMillis());
		}
		return t;
	}

	public Transaction newScrRadioButtonTransaction(int messageId, int campaignId, int screenId, long expirationDate) {
		Transaction t = null;

		if (messageId > 0 && screenId > 0) {
			t = new Transaction(Transaction.TRANSTYPE_SCR_RADIOBUTTON);
			t.setCampaignID(campaignId);
			t.setMsgID(messageId);
			t.setTransactionDate(System.currentTimeMillis());
			t.setParam("screen_id", String.valueOf(screenId));
		}
		return t;
	}

	public Transaction newScrCheckboxTransaction(int messageId, int campaignId, int screenId, long expirationDate) {
		Transaction t = null;
		if (messageId > 0 && screenId > 0) {
			t = new Transaction(Transaction.TRANSTYPE_SCR_CHECKBOX);
			t.setCampaignID(campaignId);
			t.setMsgID(messageId);
			t.setExpirationDate(expirationDate);
			t.setTransactionDate(System.currentTimeMillis());
			t.setParam("screen_id", String.valueOf(screenId));
		}
		return t;
	}

	public Transaction newScrInputTransaction(int messageId, int campaignId, int screenId, int inputId, String text, long expirationDate) {
		Transaction t = null;
		if (messageId > 0 && screenId > 0) {
			t = new Transaction(Transaction.TRANSTYPE_SCR_INPUT);
			t.setCampaignID(campaignId);
			t.setMsgID(messageId);
			t.setExpirationDate(expirationDate);
			t.setTransactionDate(System.currentTimeMillis());
			t.setParam("screen_id", String.valueOf(screenId));
			// String.valueOf turns a null text into the string "null"; the selection is
			// XML-escaped later in toXml.
			t.addSelectionParam(String.valueOf(inputId), String.valueOf(text));
		}
		return t;
	}

	public Transaction newQAppActionTransaction(Message m, String action) {
		Transaction t = null;
		if (m != null) {
			t = new Transaction(Transaction.TRANSTYPE_QAPP_ACTION);
			t.setCampaignID(m.getCampaignId());
			t.setMsgID(m.getMessageId());
			t.setExpirationDate(m.getExpirationDate());
			t.setTransactionDate(System.currentTimeMillis());
			t.setParam("action", action);
		}
		return t;
	}

	public Transaction newMsgVisibleTransaction(int messageId, int campaignId, int screenId, long expirationDate, int messIdToVisible) {
		Transaction t = null;
		if (messageId > 0 && screenId > 0) {
			t = new Transaction(Transaction.TRANSTYPE_MSG_VISIBLE);
			t.setCampaignID(campaignId);
			t.setMsgID(messageId);
			t.setExpirationDate(expirationDate);
			t.setTransactionDate(System.currentTimeMillis());
			t.setParam("screen_id", String.valueOf(screenId));
			// message_id names the message made visible, separate from the message the event
			// belongs to.
			t.setParam("message_id", String.valueOf(messIdToVisible));
		}
		return t;
	}

	public Transaction newMsgDeletedTransaction(int messageId, int campaignId, int screenId, long expirationDate, int messIdToDelete) {
		Transaction t = null;
		if (messageId > 0 && screenId > 0) {
			t = new Transaction(Transaction.TRANSTYPE_MSG_DELETED);
			t.setCampaignID(campaignId);
			t.setMsgID(messageId);
			t.setExpirationDate(expirationDate);
			t.setTransactionDate(System.currentTimeMillis());
			t.setParam("screen_id", String.valueOf(screenId));
			// message_id names the deleted message, separate from the message the event belongs
			// to.
			t.setParam("message_id", String.valueOf(messIdToDelete));
		}
		return t;
	}

	public Transaction newMsgUrlClickedTransaction(int messageId, int campaignId, int screenId, long expirationDate) {
		Transaction t = null;
		if (messageId > 0 && screenId > 0) {
			t = new Transaction(Transaction.TRANSTYPE_MSG_URL_CLICKED);
			t.setCampaignID(campaignId);
			t.setMsgID(messageId);
			t.setExpirationDate(expirationDate);
			t.setTransactionDate(System.currentTimeMillis());
			t.setParam("screen_id", String.valueOf(screenId));
		}
		return t;
	}

	public Transaction newShareProductTransaction(int productId, int userId) {
		Transaction t = new Transaction(Transaction.TRANSTYPE_PRODUCT_SHARED);
		t.setTransactionDate(System.currentTimeMillis());
		t.setUserID(userId);
		t.setProductID(productId);
		return t;
	}
	
	public Transaction newProductCategoryTransaction(String categoryId,String userId) {
		Transaction t = new Transaction(Transaction.TRANSTYPE_PRODUCT_CAT_SELECTED);
		t.setTransactionDate(System.currentTimeMillis());
		// Integer.parseInt throws NumberFormatException for a non-numeric userId.
		t.setUserID(Integer.parseInt(userId));
		t.setParam("category_id",categoryId);
		return t;
	}

	public Transaction newProductOpenedTransaction(int productId, int userId) {
		Transaction t = new Transaction(Transaction.TRANSTYPE_PRODUCT_OPENED);
		t.setTransactionDate(System.currentTimeMillis());
		t.setUserID(userId);
		t.setProductID(productId);
		return t;
	}

	public Transaction newProductClickOutTransaction(int productId, int userId, String sUrl) {
		Transaction t = new Transaction(Transaction.TRANSTYPE_PRODUCT_CLICKOUT);
		t.setTransactionDate(System.currentTimeMillis());
		t.setUserID(userId);
		t.setProductID(productId);
		// A null sUrl throws NullPointerException from Hashtable.
		t.setParam("url", sUrl);
		return t;
	}

	public Transaction newProductSearchTransaction(int userId, String sSearch) {
		Transaction t = new Transaction(Transaction.TRANSTYPE_PRODUCT_SEARCH);
		t.setTransactionDate(System.currentTimeMillis());
		t.setUserID(userId);
		// A null sSearch throws NullPointerException from Hashtable.
		t.setParam("search", sSearch);
		return t;
	}
	
	public Transaction newProductFavoritedTransaction(int userId, int productId) {
		Transaction t = new Transaction(Transaction.TRANSTYPE_PRODUCT_FAVORITED);
		t.setTransactionDate(System.currentTimeMillis());
		t.setUserID(userId);
		t.setProductID(productId);
		t.setParam("favorited", "1");
		return t;
	}
		
	/**
	 * This method and the three below do nothing; isCanceled always returns false.
	 */
	public void resetCancel() {

	}

	public boolean isCanceled() {

		return false;
	}

	public void onDataReady() {

	}

	public void onErrorConnection(int response) {

	}
}
