/*
 * Keeps the app's local SQLite store: one user row, the messages delivered to it with their
 * screens, options and vouchers, the multimedia resources those items name, pending transactions
 * with their key/value selections, and install referrer data. The constructor opens the database
 * through the nested OpenHelper, which creates or upgrades the tables, and compiles one reusable
 * insert statement per table. Insert methods bind bean fields onto those shared statements, select
 * methods return rows as strings or Object arrays, and delete methods walk from a message down to
 * its screens, options, vouchers and resource files. Each database write runs its execute step
 * inside a lock on one static object shared by all instances. Most methods catch and log their own
 * failures and then return -1, 0, an empty list or nothing instead of throwing.
 */
package com.org.qustodian.model_db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.downloadmanager.DownloadResource;
import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.beans.MultimediaResource;
import com.org.qustodian.model.beans.Option;
import com.org.qustodian.model.beans.Screen;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model.transactions.Transaction;
import com.org.qustodian.model.utils.MultimediaResourceRenamer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

/**
 * 
 * 
 * Helper Class to create connection to the DB
 * 
 */
public class DBHelper {

	/**
	 * File name under the app's database directory; every DBHelper instance opens this same file
	 * through OpenHelper.
	 */
	private static final String DATABASE_NAME = "qustodian.db";

	/**
	 * Schema version handed to SQLiteOpenHelper; when the stored version is lower, onUpgrade runs
	 * with the old number, and its branches take old versions 1, 2 and 3 to version 4.
	 */
	private static final int DATABASE_VERSION = 4;

	/**
	 * Kept for opening the database and for the ActionExecute instances that delete resource files
	 * from storage.
	 */
	private Context context;

	/**
	 * Set by the constructor; stays null when every open attempt fails, in which case each later
	 * call throws on first use and ends in its own catch block.
	 */
	private SQLiteDatabase db;

	/**
	 * These names are used in the SQL below and, for MESSAGE, SCREEN and OPTION, also as the
	 * tableParent keys that deleteMultResources compares with equals.
	 */
	private static final String TABLE_NAME_USER = "USER";
	private static final String TABLE_NAME_MESSAGE = "MESSAGE";
	private static final String TABLE_NAME_SCREEN = "SCREEN";
	private static final String TABLE_NAME_MULTIMEDIA_RESOURCE = "MULTIMEDIA_RESOURCE";
	private static final String TABLE_NAME_OPTION = "OPTION";
	private static final String TABLE_NAME_VOUCHER = "VOUCHER";
	private static final String TABLE_NAME_TRANSACTION = "TRANSACTIONS";
	private static final String TABLE_NAME_TRANSACTION_SELECTIONS = "TRANSACTION_SELECTIONS";
	private static final String TABLE_NAME_INSTALL_REFERRER = "INSTALL_REFERRER";

	/**
	 * Column order here fixes the bind positions used in insertUser: 1 is userId, 5 is
	 * loginStatus, 24 is inviteTwUrl. Adding a column at the end needs one more placeholder here
	 * and one more bind; adding one in the middle shifts every later bind index.
	 */
	private static final String INSERT_USER = "INSERT INTO "
			+ TABLE_NAME_USER
			+ "(userId,phoneNumber,password,country,loginStatus,"
			+ "authHash,yoadAmount,birthdate,city,address,postcode,anonymous,"
			+ "countryCode,gender,lastname,firstname,activateCode,activateLink,"
			+ "inviteFbMessage,inviteFbUrl,inviteEmailMessage,inviteEmailUrl,"
			+ "inviteTwMessage,inviteTwUrl) values " + "(?,?,?,?,?,"
			+ "?,?,?,?,?,?,?," + "?,?,?,?,?,?,"
			+ "?,?,?,?," + "?,?)";

	/**
	 * Twenty-three placeholders, bound by insertMessage in the same order; brandIcon and
	 * messageIcon store resource names that selectMRByMess later resolves to MULTIMEDIA_RESOURCE
	 * rows.
	 */
	private static final String INSERT_MESSAGE = "INSERT INTO "
			+ TABLE_NAME_MESSAGE
			+ "(idMessage,campaignId,productCategory,advertiserId,expirationDate,displayTime,updateDate,new,"
			+ "hidden,read,deleted,mainScreen,messageDesc,termsConditions,backgroundColor,"
			+ "textColor,brandName,brandIcon,messageIcon,phoneNumber," + "isOpen,shareMessage,shareUrl)"
			+ " values " + "(?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,"
			+ "?,?,?,?,?,?,?,?)";

	/**
	 * Positions 12 to 14 (sound, image, video) take a resource name or an empty string; the
	 * selectMR and delete methods skip empty names, so an empty string marks a screen without that
	 * media.
	 */
	private static final String INSERT_SCREEN = "INSERT INTO "
			+ TABLE_NAME_SCREEN
			+ "(screenId,type,lastScreenId,nextScreenId,actionId,"
			+ "actionType,text,url,voucher,inputId,inputType,sound,"
			+ "image,video,idMessage,inputText)" + " values "
			+ "(?,?,?,?,?," + "?,?,?,?,?,?,?,"
			+ "?,?,?,?)";

	/**
	 * Position 1 (id) is never bound, so SQLite fills this INTEGER PRIMARY KEY with a new rowid;
	 * the option's own number goes into optionId, which may repeat across screens.
	 */
	private static final String INSERT_OPTION = "INSERT INTO "
			+ TABLE_NAME_OPTION
			+ "(id, optionId,text,nextScreenId,screenId,image,random)"
			+ " values " + "(?,?,?,?,?,?,?)";

	/**
	 * Position 4 (localPath) is never bound by the insert methods, so a new resource row has a
	 * null local path until updateMultResource writes the stored file name.
	 */
	private static final String INSERT_MULTIMEDIA_RESOURCE = "INSERT INTO "
			+ TABLE_NAME_MULTIMEDIA_RESOURCE
			+ "(nameMR,url,type,localPath,typeImage) values " + "(?,?,?,?,?)";

	/**
	 * voucherId is the INTEGER PRIMARY KEY, so executeInsert returns the voucher id itself and a
	 * second insert of the same id raises a constraint error.
	 */
	private static final String INSERT_VOUCHER = "INSERT INTO "
			+ TABLE_NAME_VOUCHER + "(voucherId, messId) values " + "(?, ?)";

	/**
	 * idTransaction at position 1 is never bound; after clearBindings it is null, so SQLite
	 * assigns the next rowid and insertTransaction returns it.
	 */
	private static final String INSERT_TRANSACTION = "INSERT INTO "
			+ TABLE_NAME_TRANSACTION
			+ "(idTransaction, type, date, screenId, messageId, msisdn, status, "
			+ "videoRep, messIdParam, campaignId, expirationDate) values "
			+ "(?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * keySelection and valueSelection are declared not null, and bindString rejects a null value,
	 * so a null key or value makes insertTransactionSelections return -1.
	 */
	private static final String INSERT_TRANSACTION_SELECTIONS = "INSERT INTO "
			+ TABLE_NAME_TRANSACTION_SELECTIONS
			+ "(idSelection, keySelection, valueSelection, idTransaction) values "
			+ "(?,?,?,?)";

	/**
	 * parentId is the primary key, so storing a second referrer with the same parentId fails and
	 * insertInstallReferrer returns -1.
	 */
	private static final String INSERT_INSTALL_REFERRER = "INSERT INTO "
			+ TABLE_NAME_INSTALL_REFERRER
			+ "(parentId, pixelLink, campaignName) values "
			+ "(?,?,?)";

	/**
	 * Compiled once in the constructor and reused on every call; a SQLiteStatement keeps its bound
	 * values between executions, so any position a call does not rebind keeps the previous call's
	 * value unless clearBindings runs first.
	 */
	private SQLiteStatement insertStmtUser;
	private SQLiteStatement insertStmtMessage;
	private SQLiteStatement insertStmtScreen;
	private SQLiteStatement insertStmtOption;
	private SQLiteStatement insertStmtMultimediaResource;
	private SQLiteStatement insertStmtVoucher;
	private SQLiteStatement insertStmtTransaction;
	private SQLiteStatement insertStmtTransactionSelections;
	private SQLiteStatement insertStmtInstallReferrer;

	/**
	 * Static, so the lock is shared by every DBHelper in the process; it covers each execute,
	 * update and delete call, while the binds before an execute run outside it.
	 */
	private static final Object syncObject = new Object();

	/**
	 * Public constructor
	 * 
	 * params: context
	 */
	public DBHelper(Context context) {
		
		LogManager logger = LogManager.getInstance();
		
		this.context = context;
		// Constructing the helper does not touch the file; the open, and any onCreate or
		// onUpgrade, happens inside getWritableDatabase below.
		final OpenHelper openHelper = new OpenHelper(this.context);
		// Allows up to six attempts: the counter goes 5, 4, 3, 2, 1, 0 and the loop stops once it
		// reaches -1. Each failure is followed by one second of sleep, including the last, so a
		// database that never opens blocks this constructor for about six seconds.
		int remainingReties = 5;
		//try to open the database, retrying on failure
		boolean success=false;
		while (!success && remainingReties >=0)
		{
			try
			{
				// Runs on the calling thread; on a first install this also creates all tables
				// through OpenHelper.onCreate.
				db = openHelper.getWritableDatabase();
				success=true;
				// Only logged when an earlier attempt failed: an open on the third try has
				// decremented twice and logs 3 retries left.
				if (remainingReties < 5)
					logger.log(Level.SEVERE,"DBHelper","DBHelper","db opened with " + remainingReties + " retries left");
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE,"DBHelper","DBHelper","exception while opening db: " + e.getMessage());
				remainingReties--;
				logger.log(Level.SEVERE,"DBHelper","DBHelper","waiting to retry, left:"+remainingReties);

			}
			if (!success)
			{
				//waits a second before trying again
				try {Thread.sleep(1000);} catch (Exception ee){};
			}
		}
		
		// Statements are compiled only after a successful open; on failure they stay null and each
		// insert method throws NullPointerException inside its try, returning -1.
		if (success)
		{
			insertStmtUser = db.compileStatement(INSERT_USER);
			insertStmtMessage = db.compileStatement(INSERT_MESSAGE);
			insertStmtScreen = db.compileStatement(INSERT_SCREEN);
			insertStmtMultimediaResource = db
					.compileStatement(INSERT_MULTIMEDIA_RESOURCE);
			insertStmtOption = db.compileStatement(INSERT_OPTION);
			insertStmtVoucher = db.compileStatement(INSERT_VOUCHER);
			insertStmtTransaction = db.compileStatement(INSERT_TRANSACTION);
			insertStmtTransactionSelections = db
					.compileStatement(INSERT_TRANSACTION_SELECTIONS);
			insertStmtInstallReferrer = db.compileStatement(INSERT_INSTALL_REFERRER);
		}
		else
			logger.log(Level.SEVERE,"DBHelper","DBHelper","could not open database!");
		
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to insert a user and its messages
	 * 
	 * params: user - The user to insert
	 * 
	 * return: 0 if successful, -1 otherwise
	 */
	public int insert(User user) {

		int error = 0;

		// The || short-circuits: if insertUser fails, insertMessages is not called, and the result
		// is -1 either way. Both long results are compared with -1 only, so any other value counts
		// as success.
		if ((this.insertUser(user) == -1) || (this.insertMessages(user) == -1))
			error = -1;

		return error;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to insert a user 
	 * 
	 * params: user : the user to be inserted
	 * 
	 * return: the id of the new record in the db
	 */
	public long insertUser(User user) {
		// Returns the SQLite rowid of the new row, not userId, because userId is a TEXT primary
		// key and therefore not the rowid.
		long id = -1;
		LogManager logger = LogManager.getInstance();
		try {
			// bindString throws IllegalArgumentException on a null value, so any null text field
			// makes the whole insert fail and return -1 with nothing stored.
			insertStmtUser.bindString(1, user.getId());
			insertStmtUser.bindString(2, user.getPhoneNumber());
			insertStmtUser.bindString(3, user.getPassword());
			insertStmtUser.bindLong(4, user.getCountry());
			// loginStatus is stored as 0 on every insert, whatever the user object holds;
			// updateUser resets it to 0 as well.
			insertStmtUser.bindLong(5, 0);
			insertStmtUser.bindString(6, user.getAuthHash());
			insertStmtUser.bindString(7, user.getYoadAmount());

			insertStmtUser.bindString(8, user.getBirthdate());
			insertStmtUser.bindString(9, user.getCity());
			insertStmtUser.bindString(10, user.getAddress());
			insertStmtUser.bindString(11, user.getPostcode());
			insertStmtUser.bindLong(12, user.getAnonymous());
			insertStmtUser.bindString(13, user.getCountryCode());
			insertStmtUser.bindString(14, user.getGender());
			insertStmtUser.bindString(15, user.getLastname());
			insertStmtUser.bindString(16, user.getFirstname());
			insertStmtUser.bindString(17, user.getActivateCode());
			insertStmtUser.bindString(18, user.getActivateLink());

			insertStmtUser.bindString(19, user.getInviteFbMessage());
			insertStmtUser.bindString(20, user.getInviteFbUrl());
			insertStmtUser.bindString(21, user.getInviteEmailMessage());
			insertStmtUser.bindString(22, user.getInviteEmailUrl());
			insertStmtUser.bindString(23, user.getInviteTwMessage());
			insertStmtUser.bindString(24, user.getInviteTwUrl());

			synchronized (syncObject) {
				id = insertStmtUser.executeInsert();
			}
		} catch (Exception e) {
			// A duplicate userId violates the primary key and lands here, so inserting the same
			// user twice returns -1 the second time.
			logger.log(Level.SEVERE,"DBHelper","insertUser","Error - Insert Data Base (Table " + TABLE_NAME_USER+")" + e.getMessage());
			id = -1;
		}
		return id;
	}

	// ----------------------------------------------------------------------------------------------------
	
	/**
	 * Method to insert a set of messages
	 * 
	 * params: user - A user object that conatains the messages
	 * 
	 * return: 0 if successful, -1 otherwise
	 */
	public long insertMessages(User user) {
		long id = -1;
		LogManager logger = LogManager.getInstance();
		Vector<Message> messV;
		try {
			// Messages are stored one by one in vector order. insertMessage catches its own
			// errors, so a message that fails to store is logged there, the loop continues and
			// this method still returns 0; -1 comes only from an exception here, such as a null
			// message vector.
			messV = user.getMessages();
			for (int i = 0; i < messV.size(); i++) {
				Message msg = messV.elementAt(i);
				logger.log(Level.SEVERE,"DBHelper","insertMessages","storing msg " + MultimediaResourceRenamer.getMessageId(msg));
				insertMessage(msg, user);
			}
			id = 0;
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","insertMessages","Error - Insert Data Base (Table Message)" + e.getMessage());
			id = -1;
		}
		return id;
	}
	
	// ----------------------------------------------------------------------------------------------------
	
	/**
	 * Method to insert a message
	 * 
	 * params: message - The message object, user - The current user object
	 * 
	 * return: an long element, the ID of the message inserted (-1 on error)
	 */
	public long insertMessage(Message message, User user) {
		long id = -1;
		LogManager logger = LogManager.getInstance();
		// Register the header icons as multimedia resources
		try {
			// The brand icon is registered under its name as the MULTIMEDIA_RESOURCE key; when
			// that name is already present the primary key rejects it and the catch ignores it, so
			// one resource row serves every message using the same icon.
			insertStmtMultimediaResource.bindString(1, message
					.getScreenHeader().getBrandIcon().getName()); // name
			insertStmtMultimediaResource.bindString(2, message
					.getScreenHeader().getBrandIcon().getUrl()); // url
			insertStmtMultimediaResource.bindLong(3, 0); // type
			// Positions 1, 2, 3 and 5 are bound; position 4 is never bound on this statement, so
			// the stored localPath starts null.
			insertStmtMultimediaResource.bindLong(5, message.getScreenHeader()
					.getBrandIcon().getTypeImage());
			synchronized (syncObject) {
				id = insertStmtMultimediaResource.executeInsert();
			}
		} catch (Exception e) {
			id = -1;
		}

		// Same registration for the message icon; its outcome, like the brand icon's, only sets
		// id, which the later steps overwrite.
		try {
			insertStmtMultimediaResource.bindString(1, message
					.getScreenHeader().getMessageIcon().getName()); // name
			insertStmtMultimediaResource.bindString(2, message
					.getScreenHeader().getMessageIcon().getUrl()); // url
			insertStmtMultimediaResource.bindLong(3, 0); // type
			insertStmtMultimediaResource.bindLong(5, message.getScreenHeader()
					.getMessageIcon().getTypeImage());
			synchronized (syncObject) {
				id = insertStmtMultimediaResource.executeInsert();
			}
		} catch (Exception e) {
			id = -1;
		}

		// ... Insert Message
		try {
			// Screens, their options and their media are stored before the message row; a failure
			// there is logged inside insertScreen and its -1 is replaced by the message insert
			// result below.
			id = insertScreen(message);
			insertStmtMessage.bindLong(1, message.getMessageId());
			insertStmtMessage.bindLong(2, message.getCampaignId());
			insertStmtMessage.bindString(3, message.getProductCategory());

			insertStmtMessage.bindLong(4, message.getAdvertiserId());
			insertStmtMessage.bindLong(5, message.getExpirationDate());
			insertStmtMessage.bindLong(6, message.getDisplayTime());
			insertStmtMessage.bindLong(7, message.getUpdateDate());
			insertStmtMessage.bindLong(8, message.getNew());
			insertStmtMessage.bindLong(9, message.getHidden());
			insertStmtMessage.bindLong(10, message.getRead());
			insertStmtMessage.bindLong(11, message.getDeleted());

			insertStmtMessage.bindLong(12, message.getScreenHeader()
					.getMainScreen());
			insertStmtMessage.bindString(13, message.getScreenHeader()
					.getMessageDesc());
			insertStmtMessage.bindString(14, message.getScreenHeader()
					.getTermsConditions());
			insertStmtMessage.bindLong(15, message.getScreenHeader()
					.getScreenCommons().getBackgroundColor());
			insertStmtMessage.bindLong(16, message.getScreenHeader()
					.getScreenCommons().getBackgroundTextColor());
			insertStmtMessage.bindString(17, message.getScreenHeader()
					.getBrandName());
			insertStmtMessage.bindString(18, message.getScreenHeader()
					.getBrandIcon().getName());
			insertStmtMessage.bindString(19, message.getScreenHeader()
					.getMessageIcon().getName());
			// The message row is tied to the user by phone number, taken from the user argument
			// rather than from the message.
			insertStmtMessage.bindString(20, user.getPhoneNumber());
			insertStmtMessage.bindString(21, message.getIsOpen());
			insertStmtMessage.bindString(22, message.getShareTwMessage());
			insertStmtMessage.bindString(23, message.getShareTwUrl());

			// idMessage is an INTEGER PRIMARY KEY and thus the rowid, so on success this returns
			// the message id: storing message 42 returns 42. An id already stored makes the insert
			// throw, which updateMessages avoids by deleting the old row first.
			synchronized (syncObject) {
				id = insertStmtMessage.executeInsert();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","insertMessage","Error - Insert Data Base (Table Message)" + e.getMessage());
			id = -1;
		}

		return id;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to insert the screens of a message
	 * 
	 * params: message  - The message object 
	 * return: 0 if successful, -1 otherwise
	 */
	public long insertScreen(Message message) {
		// Starts at 0 and only becomes -1 when an exception escapes the loop; screens stored
		// before the failing one stay in the table.
		long id = 0;
		LogManager logger = LogManager.getInstance();
		try {
			// Each screen stores its media, then its options, then its own row; the binds for
			// positions 12 to 14 happen during the media steps and hold until the execute at the
			// end of the iteration.
			Vector<Screen> scV = message.getScreens();

			for (int i = 0; i < scV.size(); i++) {
				Screen sc = scV.elementAt(i);

				// An empty sound name means none: the column gets an empty string and no resource
				// row is made. A null name or sound object throws here and aborts the remaining
				// screens.
				if (!sc.getSound().getName().equals("")) {
					try {
						insertStmtMultimediaResource.bindString(1, sc.getSound()
								.getName());
						insertStmtMultimediaResource.bindString(2, sc.getSound()
								.getUrl());
						// Sounds are stored with type 2, images with 0 and videos with 1; position
						// 5 (typeImage) is 0 for sounds and videos, while images keep their own
						// value.
						insertStmtMultimediaResource.bindLong(3, 2);
						insertStmtMultimediaResource.bindLong(5, 0);
						synchronized (syncObject) {
							insertStmtMultimediaResource.executeInsert();
						}
					} catch (Exception ee) {
					}
					insertStmtScreen.bindString(12, sc.getSound().getName());
				} else
					insertStmtScreen.bindString(12, "");

				if (!sc.getImage().getName().equals("")) {
					try {
						insertStmtMultimediaResource
								.bindString(1, sc.getImage().getName());
						insertStmtMultimediaResource
								.bindString(2, sc.getImage().getUrl());
						insertStmtMultimediaResource.bindLong(3, 0);
						insertStmtMultimediaResource.bindLong(5, sc.getImage()
								.getTypeImage());
						synchronized (syncObject) {
							insertStmtMultimediaResource.executeInsert();
						}
					} catch (Exception e) {
					}
					insertStmtScreen.bindString(13, sc.getImage().getName());
				} else
					insertStmtScreen.bindString(13, "");

				if (!sc.getVideo().getName().equals("")) {
					try {
						insertStmtMultimediaResource
								.bindString(1, sc.getVideo().getName());
						insertStmtMultimediaResource
								.bindString(2, sc.getVideo().getUrl());
						insertStmtMultimediaResource.bindLong(3, 1);
						insertStmtMultimediaResource.bindLong(5, 0);
						synchronized (syncObject) {
							insertStmtMultimediaResource.executeInsert();
						}
					} catch (Exception e) {
					}
					insertStmtScreen.bindString(14, sc.getVideo().getName());
				} else
					insertStmtScreen.bindString(14, "");

				// Options are inserted before the screen row and take this screen's id from sc
				// directly, so they are stored even if the screen insert below fails.
				insertOption(sc, message.getCampaignId(),
						message.getMessageId());

				insertStmtScreen.bindLong(1, sc.getScreenId());
				insertStmtScreen.bindLong(2, sc.getType());
				insertStmtScreen.bindLong(3, sc.getLastScreen());
				insertStmtScreen.bindLong(4, sc.getNextScreen());
				insertStmtScreen.bindLong(5, sc.getAction().getActionId());
				insertStmtScreen.bindLong(6, sc.getAction().getActionType());
				insertStmtScreen.bindString(7, sc.getText());
				insertStmtScreen.bindString(8, sc.getUrl());
				// The voucher column is stored as 0 on every insert.
				insertStmtScreen.bindLong(9, 0);
				insertStmtScreen.bindLong(10, sc.getInputScreen().getInputId());
				insertStmtScreen
						.bindLong(11, sc.getInputScreen().getInputType());
				// Links the screen to its message; selectScreenByMessageId and deleteScreens rely
				// on this column to find the screens again.
				insertStmtScreen.bindLong(15, message.getMessageId());
				insertStmtScreen
						.bindString(16, sc.getInputScreen().getInputText());

				// screenId is the INTEGER PRIMARY KEY, so a screen id already stored throws here
				// and ends the loop for this message with -1.
				synchronized (syncObject) {
					insertStmtScreen.executeInsert();
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","insertScreen","Error - Insert Data Base (Table Screen)"+ e.getMessage());
			id = -1;
		}
		return id;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to insert the options of a screen
	 * 
	 * params: sc  - The screen object, campaignId, messageId
	 * return: 0 if successful, -1 otherwise
	 * 
	 */
	public long insertOption(Screen sc, int campaignId, int messageId) {
		// Returns 0 when all options, possibly none, are stored and -1 after the first exception;
		// earlier options of the screen stay stored.
		long id = 0;
		LogManager logger = LogManager.getInstance();
		try {
			Vector<Option> opV = sc.getInputScreen().getOptions();

			for (int i = 0; i < opV.size(); i++) {
				Option op = opV.elementAt(i);

				// The inner try swallows a duplicate name, so an image shared with another
				// option is stored once.
				if (!op.getImage().getName().equals("")) {
					try {
					insertStmtMultimediaResource.bindString(1, op.getImage()
							.getName());
					insertStmtMultimediaResource
							.bindString(2, op.getImage().getUrl());
					insertStmtMultimediaResource.bindLong(3, 0);
					// Option images are registered with typeImage 4, whatever the image object
					// carries.
					insertStmtMultimediaResource.bindLong(5, 4);
					synchronized (syncObject) {
						insertStmtMultimediaResource.executeInsert();
					}
					} catch (Exception ee) {
					}
					// Bound after the resource attempt, so the option keeps its image name even
					// when the resource row already existed.
					insertStmtOption.bindString(6, op.getImage().getName());
				} else
					insertStmtOption.bindString(6, "");

				// Position 1 (id) is never bound and stays null, giving each option row a fresh
				// rowid; two options with the same optionId on different screens therefore
				// coexist.
				insertStmtOption.bindLong(2, op.getOptionId());
				insertStmtOption.bindString(3, op.getText());
				insertStmtOption.bindLong(4, op.getNextScreenId());
				// The screen id comes from the screen argument, which is how deleteOptions and
				// selectOptionsByScreen later find these rows.
				insertStmtOption.bindLong(5, sc.getScreenId());
				insertStmtOption.bindString(7, op.getRandom());

				synchronized (syncObject) {
					insertStmtOption.executeInsert();
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","insertOption","Error - Insert Data Base (Table Option)" + e.getMessage());
			id = -1;
		}
		return id;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to insert a voucher
	 *
	 * params: voucherId - Id of voucher , messId - Id of the message
	 * 
	 * return: an long element, the ID of the data inserted
	 */
	public long insertVoucher(int voucherId, int messId) {
		long id = -1;
		LogManager logger = LogManager.getInstance();
		// The existence check loads every voucherId through selectAll and compares them as
		// strings; when the id is present the method returns -1 without inserting. Example:
		// insertVoucher(7, 42) on an empty table returns 7, and a second identical call returns
		// -1.
		if (!existVoucher("voucherId", String.valueOf(voucherId))) {
		
			try {
				insertStmtVoucher.bindLong(1, voucherId);
				insertStmtVoucher.bindLong(2, messId);
				synchronized (syncObject) {
					id = insertStmtVoucher.executeInsert();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE,"DBHelper","insertVoucher","Error - Insert Data Base (Table " + TABLE_NAME_VOUCHER+")" + e.getMessage());
				id = -1;
			}
		}
		return id;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to insert a transaction
	 * 
	 * params: t - A Transaction object
	 * 
	 * return: an long element, the ID of the data inserted
	 */
	public long insertTransaction(Transaction t) {
		long id = -1;
		LogManager logger = LogManager.getInstance();
		// Parameters are looked up by fixed names; a name the transaction lacks gives null and
		// leaves that column null, since clearBindings below removes values from the previous
		// call.
		String screen_id = t.getParam("screen_id");
		String msisdn = t.getParam("msisdn");
		String status = t.getParam("status");
		String videoRep = t.getParam("video_rep");
		String messIdParam = t.getParam("message_id");

		try {
			// optional values are only bound when present, so drop the previous ones
			insertStmtTransaction.clearBindings();
			// type, date, messageId, campaignId and expirationDate come from numeric getters and
			// are bound on every call.
			insertStmtTransaction.bindLong(2, t.getTransType());
			insertStmtTransaction.bindLong(3, t.getTransactionDate());

			if (screen_id != null)
				insertStmtTransaction.bindString(4, screen_id);

			insertStmtTransaction.bindLong(5, t.getMsgID());

			if (msisdn != null)
				insertStmtTransaction.bindString(6, msisdn);

			if (status != null)
				insertStmtTransaction.bindString(7, status);

			if (videoRep != null)
				insertStmtTransaction.bindString(8, videoRep);

			if (messIdParam != null)
				insertStmtTransaction.bindString(9, messIdParam);

			insertStmtTransaction.bindLong(10, t.getCampaignID());
			insertStmtTransaction.bindLong(11, t.getExpirationDate());
			synchronized (syncObject) {
				// Returns the rowid SQLite assigned to idTransaction, which then keys the
				// selection rows.
				id = insertStmtTransaction.executeInsert();
			}

			// Selections are written after the transaction row and their result is not checked, so
			// a failure there still returns the transaction id, and selection rows already written
			// stay.
			insertTransactionSelections(t, id);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","insertTransaction","Error - Insert Data Base (Table TRANSACTION)" + e.getMessage());
			id = -1;
		}

		return id;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to insert transactionSelections
	 * 
	 * params: t - A Transactions object
	 * 
	 * return: an long element, the ID of the data inserted
	 */
	public long insertTransactionSelections(Transaction t, long idTransaction) {
		// Stays 0 when the transaction has no selections; otherwise it ends as the rowid of the
		// last selection stored, so two selections in an empty table return 2.
		long id = 0;
		LogManager logger = LogManager.getInstance();
		try {
			// Each element must be a String array with the key at index 0 and the value at index
			// 1; any other element type fails the cast, returns -1 and leaves earlier selections
			// stored.
			ArrayList tSV = t.getSelectionsA();

			if ((tSV != null) && (tSV.size() != 0)) {
				for (int i = 0; i < tSV.size(); i++) {
					String[] optSelected = (String[]) tSV.get(i);
					String key = optSelected[0].toString();
					String value = optSelected[1].toString();
					// Position 1 (idSelection) is never bound on this statement and gets the
					// rowid. The key and the value are stored as they are.
					insertStmtTransactionSelections.bindString(2, key);
					insertStmtTransactionSelections.bindString(3, value);
					insertStmtTransactionSelections
							.bindLong(4, idTransaction);
					synchronized (syncObject) {
						id = insertStmtTransactionSelections.executeInsert();
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","insertTransactionSelections","Error - Insert Data Base (Table Selections)" + e.getMessage());
			id = -1;
		}
		return id;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to insert an install Referrer
	 * 
	 * params: parentId - The referrer id, pixelLink - The pixel link,
	 *         campaignName - The campaign name
	 * 
	 * return: an long element, the ID of the data inserted
	 */
	public long insertInstallReferrer(String parentId, String pixelLink,
			String campaignName) {
		long id = -1;
		LogManager logger = LogManager.getInstance();
		// All three values go through bindString, so a null argument fails the insert and returns
		// -1.
		try {
			insertStmtInstallReferrer.bindString(1, parentId);
			insertStmtInstallReferrer.bindString(2, pixelLink);
			insertStmtInstallReferrer.bindString(3, campaignName);
			synchronized (syncObject) {
				id = insertStmtInstallReferrer.executeInsert();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","insertInstallReferrer","Error - Insert Data Base (Table " + TABLE_NAME_INSTALL_REFERRER+")" + e.getMessage());
			id = -1;
		}
		return id;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to delete all the rows
	 * 
	 * params: modeDelete - The mode in which to delete the rows
	 * 
	 * return: an int element, the number of messages deleted
	 */
	public int deleteAll(String modeDelete) {

		// Counts only the MESSAGE rows removed; the other five tables are cleared but their counts
		// are dropped.
		int affected = 0;
		LogManager logger = LogManager.getInstance();
		try {
			synchronized (syncObject) {
				// modeDelete goes unchanged into all six DELETE statements, so it may only name
				// columns present in every table; null removes all rows. If one delete throws, the
				// catch skips the rest, and affected stays 0 when MESSAGE was not reached.
				// TRANSACTIONS, TRANSACTION_SELECTIONS and INSTALL_REFERRER are not touched.
				db.delete(TABLE_NAME_MULTIMEDIA_RESOURCE, modeDelete,
						null);
				db.delete(TABLE_NAME_OPTION, modeDelete, null);
				db.delete(TABLE_NAME_SCREEN, modeDelete, null);
				db.delete(TABLE_NAME_VOUCHER, modeDelete, null);
				affected = db.delete(TABLE_NAME_MESSAGE, modeDelete, null);
				db.delete(TABLE_NAME_USER, modeDelete, null);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","deleteAll","Error - Delete Data Base: "+ e.getMessage());

		}
		return affected;
	}

	// ----------------------------------------------------------------------------------------------------
	
	/**
	 * Method to delete the database and the multimedia_resources
	 * associated to it
	 * 
	 * params: modeDelete - The mode in which to delete the rows, 
	 *                      messV - The messages from which we are 
	 *                              going to delete the multimedia resources
	 * 
	 * return: an int element, the number of messages deleted
	 */
	public int deleteAllAndResources(String modeDelete, Vector<Message> messV) {
		// Resource rows and files are removed first, while the MESSAGE, SCREEN and OPTION rows
		// still hold the resource names; deleteAll runs last because these lookups read those
		// rows. Only messages passed in messV are walked, so resources of other stored messages
		// keep their files.
		int affected=0;

		// Deleting MULTIMEDIA RESOURCES FROM MESSAGES
		for (int i = 0; i < messV.size(); i++) {
			Message mess = messV.elementAt(i);
			deleteMultResources(TABLE_NAME_MESSAGE, String.valueOf(mess.getMessageId()));

			Vector<Screen> scV2_V = mess.getScreens();
			for (int j = 0; j < scV2_V.size(); j++) {
				Screen sc = scV2_V.elementAt(j);

				// Screen resources are found through the stored SCREEN row, so a screen that is in
				// the bean but not in the table yields nothing.
				deleteMultResources(TABLE_NAME_SCREEN, String.valueOf(sc.getScreenId()));

				Vector<Option> opV = sc.getInputScreen().getOptions();
				for (int k = 0; k < opV.size(); k++) {
					// Option resources are looked up by optionId alone, so option rows with that
					// number on any screen contribute their images.
					deleteMultResources(TABLE_NAME_OPTION, String.valueOf(opV.elementAt(k).getOptionId()));
				}
			}
		}
		// Returns deleteAll's count of MESSAGE rows.
		affected = deleteAll(modeDelete);
		return affected;

	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to delete the message with the id idMessage
	 * 
	 * params: idMessage  - The id message to delete
	 * 
	 * return: the number of rows deleted, -1 on error
	 */
	public int deleteMessage(String idMessage) {
		// Ends as the number of MESSAGE rows removed, 0 or 1 since idMessage is the primary key,
		// or -1 when an exception escapes.
		int id = -1;
		 LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO,"DBHelper","deleteMessage","begin");
		try {

			// Deleting MULTIMEDIA RESOURCES FROM MESSAGE
			deleteMultResources(TABLE_NAME_MESSAGE, idMessage);
			// Order matters: the message's icon resources are resolved from its MESSAGE row and
			// the screen media from the SCREEN rows, so children go first and the message row is
			// deleted last.
			deleteScreens(String.valueOf(idMessage));
			deleteVouchers(String.valueOf(idMessage));

			synchronized (syncObject) {
				String whereC = "idMessage = " + DatabaseUtils.sqlEscapeString(String.valueOf(idMessage));
				// sqlEscapeString turns the id into a quoted literal; SQLite applies numeric
				// affinity from the INTEGER column to the literal, so '42' still matches message
				// 42.
				id = db.delete(TABLE_NAME_MESSAGE, whereC, null);
			}
			logger.log(Level.INFO,"DBHelper","deleteMessage","Eliminado mensaje con id = " + idMessage +" res = " + id);
		} catch (Exception e) {
			id = -1;
			logger.log(Level.SEVERE,"DBHelper","deleteMessage","Error - Delete Message:" + e.getMessage());

		}
		return id;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to delete the screens that contains the message with idMessage
	 * 
	 * params: idMessage  - The id message to delete
	 */
	public void deleteScreens(String idMessage) {
		LogManager logger = LogManager.getInstance();
		try {
			// Screens are found by message id; each one gets its resources, then its options, then
			// its own row removed, in that order because the resource lookup reads the screen row.
			List<String> messagesIds = selectScreenByMessageId(idMessage);

			for (String curId : messagesIds) {
				// Deleting MULTIMEDIA RESOURCES FROM SCREEN
				deleteMultResources(TABLE_NAME_SCREEN, curId);
				deleteOptions(curId);

				synchronized (syncObject) {
					String whereC = "screenId = "
							+ DatabaseUtils.sqlEscapeString(curId);
					db.delete(TABLE_NAME_SCREEN, whereC, null);
				}
				logger.log(Level.INFO,"DBHelper","deleteScreens","Eliminando screen con id = "	+ curId);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","deleteMessage","Error - Delete Screen:" + e.getMessage());

		}
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to delete the options that contains the screen with idScreen
	 * 
	 * params: idScreen  - The id screen to delete
	 */
	public void deleteOptions(String idScreen) {
		LogManager logger = LogManager.getInstance();
		try {
			// optionId is not the primary key of OPTION (id is), so the resource lookup and
			// the delete match on both optionId and screenId.
			List<String> screensIds = selectOptionByScreenId(idScreen);

			// For each optionId on this screen, the option image goes first, since
			// deleteOptionResources reads it from the row deleted just after.
			for (String curId : screensIds) {
				// Deleting MULTIMEDIA RESOURCES FROM OPTION
				deleteOptionResources(curId, idScreen);

				synchronized (syncObject) {
					String whereC = "optionId = "
							+ DatabaseUtils.sqlEscapeString(curId) + " AND screenId = ?";
					db.delete(TABLE_NAME_OPTION, whereC, new String[] { idScreen });
				}
				logger.log(Level.INFO,"DBHelper","deleteOptions","Eliminando option con id = " + curId);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","deleteOptions","Error - Delete Option:" + e.getMessage());
		}
	}

	/**
	 * Method to delete the multimedia resources of one option of one screen
	 * 
	 * params: idOption - The id of the option, idScreen - The id of the screen
	 */
	private void deleteOptionResources(String idOption, String idScreen) {
		LogManager logger = LogManager.getInstance();
		List<String> names = new ArrayList<String>();
		try {
			// The image column is declared not null, so getString below returns text; an empty
			// string means no image.
			Cursor cursor = db.query(TABLE_NAME_OPTION, new String[] { "image" },
					"optionId = ? AND screenId = ?", new String[] { idOption, idScreen },
					null, null, null);
			if (cursor.moveToFirst()) {
				do {
					if (!cursor.getString(0).equals(""))
						names.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
			for (String name : names) {
				// The file is deleted first, using the resource row to locate it, then the row
				// itself; a name without a resource row yields a MultimediaResource whose setters
				// were never called.
				ActionExecute actionEx = new ActionExecute(context);
				actionEx.deleteFile(selectMultimediaResource(name));
				synchronized (syncObject) {
					db.delete(TABLE_NAME_MULTIMEDIA_RESOURCE, "nameMR = ?", new String[] { name });
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","deleteOptionResources","exception: " + e.getMessage());
		}
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to delete the vouchers that contains the message with idMessage
	 * 
	 * params: idMessage  - The id message to delete
	 */
	public void deleteVouchers(String idMessage) {
		LogManager logger = LogManager.getInstance();
		try {
			// Vouchers are matched on messId and then deleted one by one by voucherId.
			List<String> screensIds = selectVoucherByMessageId(idMessage);

			for (String curId : screensIds) {

				synchronized (syncObject) {
					String whereC = "voucherId = "
							+ DatabaseUtils.sqlEscapeString(curId);
					db.delete(TABLE_NAME_VOUCHER, whereC, null);
				}
				logger.log(Level.INFO,"DBHelper","deleteVouchers","Eliminando screen con id = " + curId);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","deleteVouchers","Error - Delete Vouchers:" + e.getMessage());
		}
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to delete the all transactions
	 */
	public void deleteTransactions() {
		LogManager logger = LogManager.getInstance();
		try {
			// Reads every transaction, then removes each one's selections before its own row; an
			// exception stops the loop and leaves later transactions in place.
			List<Object[]> transactions = selectTransactions();

			for (Object[] tx : transactions) {
				// Index 0 of each selectTransactions array is idTransaction as an Integer.
				String curId = tx[0].toString();
				deleteTransactionSelections(curId);

				synchronized (syncObject) {
					String whereC = "idTransaction = "
							+ DatabaseUtils.sqlEscapeString(curId);
					db.delete(TABLE_NAME_TRANSACTION, whereC, null);
				}
				logger.log(Level.INFO,"DBHelper","deleteTransactions","Eliminando tx con id = " + curId);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","deleteTransactions","Error - Delete Transaction" + e.getMessage());
		}
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to delete the transactionsSelections with tx idTx
	 * 
	 * params: idTx  - The id transaction
	 */
	public void deleteTransactionSelections(String idTx) {
		LogManager logger = LogManager.getInstance();
		try {
			// Selections are found by transaction id and deleted one per idSelection.
			List<Object[]> transactionsS = selectTransactionsSelectionsByTx(idTx);

			for (Object[] tx : transactionsS) {
				String idSelection = tx[0].toString();

				synchronized (syncObject) {
					String whereC = "idSelection = "
							+ DatabaseUtils.sqlEscapeString(idSelection);
					db.delete(TABLE_NAME_TRANSACTION_SELECTIONS, whereC, null);
				}
				logger.log(Level.INFO,"DBHelper","deleteTransactionSelections","Eliminando tx selection con id = " + idTx);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","deleteTransactionSelections","Error - Delete Tx Selection:" + e.getMessage());
		}
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to delete the multimedia resources from the idParent in element 
	 * specified by tableParent
	 * 
	 * params: tableParent - It could be MESSAGE, SCREEN , OPTION
	 *         idParent    - Id of the parent table
	 *         
	 */
	public void deleteMultResources(String tableParent, String idParent) {
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO,"DBHelper","deleteMultResources","begin");
		List<MultimediaResource> messagesIds = null;
		try {
			// tableParent picks the lookup by equals against the table constants; any other value
			// leaves the list null and nothing is deleted.
			if (tableParent.equals(TABLE_NAME_MESSAGE))
				messagesIds = selectMRByMess(idParent);
			else if (tableParent.equals(TABLE_NAME_SCREEN))
				messagesIds = selectMRByScreen(idParent);
			else if (tableParent.equals(TABLE_NAME_OPTION))
				messagesIds = selectMRByOption(idParent);

			if (messagesIds != null) {
				for (MultimediaResource curMultRes : messagesIds) {
					// For each resource the stored file is removed through ActionExecute first,
					// then the row by nameMR; an exception on one resource ends the loop in the
					// catch.
					ActionExecute actionEx = new ActionExecute(context);
					actionEx.deleteFile(curMultRes);

					synchronized (syncObject) {
						String whereC = "nameMR = "
								+ DatabaseUtils.sqlEscapeString(curMultRes.getName());
						db.delete(TABLE_NAME_MULTIMEDIA_RESOURCE, whereC, null);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","deleteMultResources","exception: " + e.getMessage());
		}
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to close connection
	 */
	public void closeDB() {
		LogManager logger = LogManager.getInstance();
		try {
			// After closing, the compiled statements and db are unusable: later inserts, updates
			// and queries on this instance throw inside their try blocks and return their error
			// values.
			db.close();
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","closeDB","exception: " + e.getMessage());
		}
	}
	
	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to select all the elements from the db
	 */
	public List<String> selectAll(String TABLE_NAME, String KEY) {
		List<String> list = new ArrayList<String>();
		LogManager logger = LogManager.getInstance();
		try {
			// TABLE_NAME and KEY are placed into the query unescaped and the values come back
			// sorted descending by KEY; an empty table or a failing query gives an empty list.
			Cursor cursor = db.query(TABLE_NAME, new String[] { KEY }, null,
					null, null, null, KEY + " desc");

			if (cursor.moveToFirst()) {
				do {
					list.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectAll","Error - Select Data Base. TABLE = " + TABLE_NAME+": " + e.getMessage());
		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to select all the screens for a message
	 * 
	 * params: messageId  - The id of the message
	 */
	public List<String> selectScreenByMessageId(String idMessage) {
		List<String> list = new ArrayList<String>();
		LogManager logger = LogManager.getInstance();
		try {
			// idMessage is compared with a quoted literal from sqlEscapeString; numeric affinity
			// on the INTEGER column still lets '42' match 42.
			Cursor cursor = db.query(TABLE_NAME_SCREEN,
					new String[] { "screenId" }, "idMessage"
							+ "="
							+ DatabaseUtils
									.sqlEscapeString(idMessage),
					null, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					list.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectScreenByMessageId","Error - Select Screen." + e.getMessage());
		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to select all the vouchers that the user has got for a message
	 * 
	 * params: idMessage  - The id of the message
	 */
	public List<String> selectVoucherByMessageId(String idMessage) {
		List<String> list = new ArrayList<String>();
		LogManager logger = LogManager.getInstance();
		try {
			// Returns voucher ids as strings; deleteVouchers uses them as delete keys.
			Cursor cursor = db.query(TABLE_NAME_VOUCHER,
					new String[] { "voucherId" }, "messId"
							+ "="
							+ DatabaseUtils
									.sqlEscapeString(idMessage),
					null, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					list.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectVoucherByMessageId","Error - Select Voucher." + e.getMessage());

		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to get the messageId from a screen
	 * 
	 * params: idScreen  - The id of the screen
	 *         
	 * return: the idMessage of the message associated to a 
	 *         screen with the received id
	 */
	public List<String> selectMessageIdByScreen(String idScreen) {
		List<String> list = new ArrayList<String>();
		LogManager logger = LogManager.getInstance();
		try {
			// screenId is the primary key, so the list holds at most one id.
			Cursor cursor = db.query(TABLE_NAME_SCREEN,
					new String[] { "idMessage" }, "screenId"
							+ "="
							+ DatabaseUtils
									.sqlEscapeString(idScreen),
					null, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					list.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectMessageIdByScreen","exception: " + e.getMessage());
		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to select the elements of a message (for the vouchers activity)
	 * 
	 * params: idMessage  - The id of the message
	 *         
	 * return: a list with the elements of a message used to show a voucher
	 */
	public List<String> selectMessageByIdForVouchers(String idMessage) {
		List<String> list = new ArrayList<String>();
		LogManager logger = LogManager.getInstance();
		try {
			Cursor cursor = db.query(TABLE_NAME_MESSAGE, new String[] {
					"brandIcon", "messageDesc", "backgroundColor",
					"textColor" },
					"idMessage" + "="
							+ DatabaseUtils.sqlEscapeString(idMessage), null,
					null, null, null);

			if (cursor.moveToFirst()) {
				do {
					// Flattens each row into four consecutive entries: brand icon name, message
					// description, background color and text color, the colors read back as
					// decimal strings. idMessage is the primary key, so at most four entries come
					// back.
					list.add(cursor.getString(0));
					list.add(cursor.getString(1));
					list.add(cursor.getString(2));
					list.add(cursor.getString(3));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectMessageByIdForVouchers","Error - Select Message For Voucher." + e.getMessage());
		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to select the elements of a screen (for the vouchers activity)
	 * 
	 * params: idScreen  - The id of the screen
	 *         
	 * return: the elements of a screen used to show a voucher
	 */
	public List<String> selectScreenByIdForVouchers(String idScreen) {
		List<String> list = new ArrayList<String>();
		LogManager logger = LogManager.getInstance();
		try {
			// Returns at most two entries, the screen text then its image name, since screenId is
			// the primary key.
			Cursor cursor = db.query(TABLE_NAME_SCREEN, new String[] { "text",
					"image" }, "screenId" + "="
					+ DatabaseUtils.sqlEscapeString(idScreen), null, null,
					null, null);

			if (cursor.moveToFirst()) {
				do {
					list.add(cursor.getString(0));
					list.add(cursor.getString(1));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectScreenByIdForVouchers","Error - Select Screen For Voucher." + e.getMessage());
		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to select the multimedia resource of a message
	 * 
	 * params: idMessage  - The id of the message
	 *         
	 * return: a multimedia resource (list) of the message
	 */
	public List<MultimediaResource> selectMRByMess(String idMessage) {
		List<MultimediaResource> list = new ArrayList<MultimediaResource>();
		List<String> listIDS = new ArrayList<String>();
		LogManager logger = LogManager.getInstance();
		try {
			Cursor cursor = db
					.query(TABLE_NAME_MESSAGE, new String[] { "brandIcon",
							"messageIcon" }, "idMessage" + "="
							+ DatabaseUtils.sqlEscapeString(idMessage), null,
							null, null, null);

			if (cursor.moveToFirst()) {
				do {
					// Empty icon names are skipped; names are collected first and each is resolved
					// to a resource only after the cursor is closed.
					if (!cursor.getString(0).equals(""))
						listIDS.add(cursor.getString(0));

					if (!cursor.getString(1).equals(""))
						listIDS.add(cursor.getString(1));

				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectMRByMess","Error - Select Screen." + e.getMessage());
		}
		// Runs outside the try: a name whose resource row is missing still adds a
		// MultimediaResource with no fields set.
		for (int i = 0; i < listIDS.size(); i++) {
			list.add(selectMultimediaResource(listIDS.get(i)));
		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to select the multimedia resource of a screen
	 * 
	 * params: idScreen  - The id of the screen
	 *         
	 * return: a multimedia resource (list) of the screen
	 */
	public List<MultimediaResource> selectMRByScreen(String idScreen) {
		List<MultimediaResource> list = new ArrayList<MultimediaResource>();
		List<String> listIDS = new ArrayList<String>();
		LogManager logger = LogManager.getInstance();
		try {
			Cursor cursor = db
					.query(TABLE_NAME_SCREEN,
							new String[] { "sound", "image", "video" },
							"screenId" + "="
									+ DatabaseUtils.sqlEscapeString(idScreen),
							null, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					// Names are collected in the order sound, image, video; empty ones are
					// skipped.
					if (!cursor.getString(0).equals(""))
						listIDS.add(cursor.getString(0));
					if (!cursor.getString(1).equals(""))
						listIDS.add(cursor.getString(1));
					if (!cursor.getString(2).equals(""))
						listIDS.add(cursor.getString(2));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectMRByScreen","Error - Select Screen." + e.getMessage());
		}
		for (int i = 0; i < listIDS.size(); i++) {
			list.add(selectMultimediaResource(listIDS.get(i)));
		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to select the multimedia resource of a option
	 * 
	 * params: idOption - The id of the option
	 *         
	 * return: a multimedia resource (list) of the option
	 */
	public List<MultimediaResource> selectMRByOption(String idOption) {
		List<MultimediaResource> list = new ArrayList<MultimediaResource>();
		List<String> listIDS = new ArrayList<String>();
		LogManager logger = LogManager.getInstance();
		try {
			// Matches on optionId alone, so rows of every screen carrying this option number
			// contribute their images.
			Cursor cursor = db
					.query(TABLE_NAME_OPTION,
							new String[] { "image" },
							"optionId" + "="
									+ DatabaseUtils.sqlEscapeString(idOption),
							null, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					if (!cursor.getString(0).equals(""))
						listIDS.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectMRByOption","Error - Select Screen." + e.getMessage());
		}
		for (int i = 0; i < listIDS.size(); i++) {
			list.add(selectMultimediaResource(listIDS.get(i)));
		}
		return list;

	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to get the optionId from a screenId
	 * 
	 * params: idScreen - The id of the screen
	 */
	public List<String> selectOptionByScreenId(String idScreen) {
		List<String> list = new ArrayList<String>();
		LogManager logger = LogManager.getInstance();
		try {
			// Returns optionIds as strings; since optionId repeats across screens, deleteOptions
			// pairs each with the screen id again.
			Cursor cursor = db.query(TABLE_NAME_OPTION,
					new String[] { "optionId" }, "screenId"
							+ "="
							+ DatabaseUtils.sqlEscapeString(idScreen), null, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					list.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectOptionByScreenId","Error - Select Option." + e.getMessage());
		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------
	
	/**
	 * Method to get the id and update date of all the messages
	 * 
	 * return: a list of {idMessage, updateDate} pairs
	 */
	public List<String[]> selectHeadMessages() {
		List<String[]> list = new ArrayList<String[]>();
		LogManager logger = LogManager.getInstance();
		try {
			// Each entry is {idMessage, updateDate} as strings, highest id first.
			Cursor cursor = db.query(TABLE_NAME_MESSAGE, new String[] {
					"idMessage", "updateDate" }, null, null, null, null,
					"idMessage" + " desc");

			if (cursor.moveToFirst()) {
				do {
					list.add(new String[] { cursor.getString(0),
							cursor.getString(1) });
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectHeadMessages","Error - Select Messages." + e.getMessage());
		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to get all the users already installed in the device.
	 *         
	 * return: a list of users. It should only be one.
	 */
	public List<Object[]> selectUser() {
		List<Object[]> list = new ArrayList<Object[]>();
		LogManager logger = LogManager.getInstance();
		try {
			Cursor cursor = db
					.query(TABLE_NAME_USER,
							new String[] { "userId", "phoneNumber",
									"password", "country", "loginStatus",
									"authHash", "yoadAmount", "birthdate",
									"city", "address", "postcode", "anonymous",
									"countryCode", "gender", "lastname",
									"firstname", "activateCode",
									"activateLink", "inviteFbMessage",
									"inviteFbUrl", "inviteEmailMessage",
									"inviteEmailUrl", "inviteTwMessage",
									"inviteTwUrl" }, null, null, null, null,
							"userId" + " desc");

			if (cursor.moveToFirst()) {
				do {
					// Array order follows the projection; indices 3, 4 and 11 (country,
					// loginStatus, anonymous) are Integer, all others String.
					list.add(new Object[] { cursor.getString(0),
							cursor.getString(1), cursor.getString(2),
							cursor.getInt(3), cursor.getInt(4),
							cursor.getString(5), cursor.getString(6),
							cursor.getString(7), cursor.getString(8),
							cursor.getString(9), cursor.getString(10),
							cursor.getInt(11), cursor.getString(12),
							cursor.getString(13), cursor.getString(14),
							cursor.getString(15), cursor.getString(16),
							cursor.getString(17), cursor.getString(18),
							cursor.getString(19), cursor.getString(20),
							cursor.getString(21), cursor.getString(22),
							cursor.getString(23)

					});
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectUser","Error - Select User." + e.getMessage());
		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------
	
	/**
	 * Method to get all the user id already installed in the device
	 * Should be only one
	 *         
	 * return: the user id
	 */
	public String selectUserId() {
		String list = "";
		LogManager logger = LogManager.getInstance();
		try {
			Cursor cursor = db.query(TABLE_NAME_USER,
					new String[] { "userId" }, null, null, null, null,
					"userId" + " desc");

			// Only the first row counts: with userIds a and b stored, descending order returns b.
			// An empty table or a failure returns the initial empty string.
			if (cursor.moveToFirst()) {
				list = cursor.getString(0);
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectUserId","Error - Select User Id." + e.getMessage());

		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to select all the messages
	 *         
	 * return: all the messages in the device
	 */
	public List<Object[]> selectAllMessages() {
		List<Object[]> list = new ArrayList<Object[]>();
		LogManager logger = LogManager.getInstance();
		try {
			Cursor cursor = db.query(TABLE_NAME_MESSAGE, new String[] {
					"idMessage", "campaignId", "productCategory",
					"advertiserId", "expirationDate", "displayTime",
					"updateDate", "new", "hidden", "read", "deleted",
					"mainScreen", "messageDesc", "termsConditions",
					"backgroundColor", "textColor", "brandName", "brandIcon",
					"messageIcon", "phoneNumber", "isOpen", "shareMessage",
					"shareUrl" },
					null, null, null, null, "idMessage" + " desc");

			if (cursor.moveToFirst()) {
				do {
					// Twenty-three values in projection order: indices 4 to 6 (expirationDate,
					// displayTime, updateDate) are Long, 2, 12, 13 and 16 to 22 are String, and
					// the rest are Integer.
					list.add(new Object[] { cursor.getInt(0),
							cursor.getInt(1), cursor.getString(2),
							cursor.getInt(3), cursor.getLong(4),
							cursor.getLong(5), cursor.getLong(6),
							cursor.getInt(7), cursor.getInt(8),
							cursor.getInt(9), cursor.getInt(10),
							cursor.getInt(11), cursor.getString(12),
							cursor.getString(13), cursor.getInt(14),
							cursor.getInt(15), cursor.getString(16),
							cursor.getString(17), cursor.getString(18),
							cursor.getString(19), cursor.getString(20),
							cursor.getString(21), cursor.getString(22)

					});
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectAllMessages","Error - Select User." + e.getMessage());

		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to select all the vouchers
	 * 
	 * return: all vouchers from the device
	 */
	public List<Integer[]> selectAllVouchers() {
		List<Integer[]> list = new ArrayList<Integer[]>();
		LogManager logger = LogManager.getInstance();
		try {
			Cursor cursor = db.query(TABLE_NAME_VOUCHER, new String[] {
					"voucherId", "messId" },
					null, null, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					// Each entry is {voucherId, messId} as Integers.
					list.add(new Integer[] { cursor.getInt(0),
							cursor.getInt(1) });
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectAllVouchers","Error - Select Voucher." + e.getMessage());

		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to select all the screens of a message
	 * 
	 * params: messId  - The id of the message
	 * 
	 * @return: screens of the message
	 */
	public List<Object[]> selectScreensFromMessage(String messId) {
		List<Object[]> list = new ArrayList<Object[]>();
		LogManager logger = LogManager.getInstance();
		try {
			// The last projection entry names two columns in one string; the projection is joined
			// with commas into the SELECT list, so the cursor has 16 columns with idMessage and
			// inputText at indices 14 and 15.
			Cursor cursor = db.query(TABLE_NAME_SCREEN, new String[] {
					"screenId", "type", "lastScreenId", "nextScreenId",
					"actionId", "actionType", "text", "url", "voucher",
					"inputId", "inputType", "sound", "image", "video",
					"idMessage,inputText" }, "idMessage"
					+ "="
					+ DatabaseUtils.sqlEscapeString(messId),
					null, null, null, "screenId" + " desc");

			if (cursor.moveToFirst()) {
				do {
					// Indices 6, 7, 11, 12, 13 and 15 are String and the rest Integer; rows come
					// highest screenId first.
					list.add(new Object[] { cursor.getInt(0),
							cursor.getInt(1), cursor.getInt(2),
							cursor.getInt(3), cursor.getInt(4),
							cursor.getInt(5), cursor.getString(6),
							cursor.getString(7), cursor.getInt(8),
							cursor.getInt(9), cursor.getInt(10),
							cursor.getString(11), cursor.getString(12),
							cursor.getString(13), cursor.getInt(14),
							cursor.getString(15)

					});
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectScreensFromMessage","Error - Select Screens." + e.getMessage());

		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to select the multimedia resource with the received parameters
	 * 
	 * params: idMR - The id of the multimedia resources
	 * 
	 * return: the search multimedia resource
	 */
	public MultimediaResource selectMultimediaResource(String idMR) {
		// Returned even when nothing matches, with none of its setters called; selectMRByMess and
		// the other callers receive it in that state.
		MultimediaResource multimediaResource = new MultimediaResource();

		LogManager logger = LogManager.getInstance();

		try {
			Cursor cursor = db.query(TABLE_NAME_MULTIMEDIA_RESOURCE,
					new String[] { "nameMR", "url", "type", "localPath",
							"typeImage" }, "nameMR" + "="
							+ DatabaseUtils.sqlEscapeString(idMR), null, null,
					null, null);

			// nameMR is the primary key, so the loop runs at most once.
			if (cursor.moveToFirst()) {
				do {
					multimediaResource.setName(cursor.getString(0));
					multimediaResource.setUrl(cursor.getString(1));
					multimediaResource.setType(cursor.getInt(2));
					// localPath is copied into the bean's filename; it is null for a resource
					// whose file name updateMultResource has not written.
					multimediaResource.setFilename(cursor.getString(3));
					multimediaResource.setTypeImage(cursor.getInt(4));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectMultimediaResource","Error on select DB. TABLE = " + TABLE_NAME_MULTIMEDIA_RESOURCE);
		}

		return multimediaResource;
	}

	// ----------------------------------------------------------------------------------------------------
	
	/**
	 * Method to select the multimedia resources from the database
	 * 
	 * return: a list of the multimedia resources
	 */
	public List<MultimediaResource> selectMultimediaResources() {
		List<MultimediaResource> multimediaResources = new ArrayList<MultimediaResource>();
		LogManager logger = LogManager.getInstance();

		try {
			// Reads every resource row, one bean per row, with the same field mapping as
			// selectMultimediaResource.
			Cursor cursor = db.query(TABLE_NAME_MULTIMEDIA_RESOURCE,
					new String[] { "nameMR", "url", "type", "localPath",
							"typeImage" }, "", null, null, null,
					null);

			if (cursor.moveToFirst()) {
				do {
					MultimediaResource multimediaResource = new MultimediaResource();
					multimediaResource.setName(cursor.getString(0));
					multimediaResource.setUrl(cursor.getString(1));
					multimediaResource.setType(cursor.getInt(2));
					multimediaResource.setFilename(cursor.getString(3));
					multimediaResource.setTypeImage(cursor.getInt(4));
					multimediaResources.add(multimediaResource);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectMultimediaResources","Error on select DB. TABLE = " + TABLE_NAME_MULTIMEDIA_RESOURCE);
		}

		return multimediaResources;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to select the options from a screen
	 * 
	 * params: screenId - The id of the screen
	 * 
	 * return: the options of that screen
	 */
	public List<Object[]> selectOptionsByScreen(String screenId) {
		List<Object[]> list = new ArrayList<Object[]>();
		LogManager logger = LogManager.getInstance();
		try {
			Cursor cursor = db.query(
					TABLE_NAME_OPTION,
					new String[] { "optionId", "text", "nextScreenId",
							"screenId", "image", "random" },
					"screenId" + "="
							+ DatabaseUtils.sqlEscapeString(screenId), null, null, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					// Six values per option: optionId, text, nextScreenId, screenId, image name,
					// random; indices 0, 2 and 3 are Integer, the rest String.
					list.add(new Object[] { cursor.getInt(0),
							cursor.getString(1), cursor.getInt(2),
							cursor.getInt(3), cursor.getString(4),
							cursor.getString(5)

					});
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectOptionsByScreen","Error - Select Options." + e.getMessage());

		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to select all the transactions
	 * 
	 * return: a list with transactions
	 */
	public List<Object[]> selectTransactions() {
		List<Object[]> list = new ArrayList<Object[]>();
		LogManager logger = LogManager.getInstance();
		try {
			Cursor cursor = db.query(
					TABLE_NAME_TRANSACTION,
					new String[] { "idTransaction", "type", "date",
							"screenId", "messageId", "msisdn", "status",
							"videoRep", "messIdParam","campaignId","expirationDate" },
					null, null, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					// Eleven values: indices 2 and 10 (date, expirationDate) are Long, 3, 5, 6 and
					// 7 are String, and 0, 1, 4, 8 and 9 are Integer, messIdParam included
					// although its column is TEXT.
					list.add(new Object[] { cursor.getInt(0),
							cursor.getInt(1), cursor.getLong(2),
							cursor.getString(3), cursor.getInt(4),
							cursor.getString(5), cursor.getString(6),
							cursor.getString(7), cursor.getInt(8),
							cursor.getInt(9),cursor.getLong(10) });
				} while (cursor.moveToNext());
			}

			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectTransactions","Error - Select Transaction." + e.getMessage());
		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 *  Method to select all the transactions Selections
	 * from a transaction with the received id
	 * 
	 *  params: idTransaction - id transaction
	 */
	public List<Object[]> selectTransactionsSelectionsByTx(String idTransaction) {
		List<Object[]> list = new ArrayList<Object[]>();
		LogManager logger = LogManager.getInstance();
		try {
			// idTransaction is quoted by sqlEscapeString; numeric affinity on the INTEGER column
			// lets the quoted id match.
			Cursor cursor = db.query(TABLE_NAME_TRANSACTION_SELECTIONS,
					new String[] { "idSelection", "keySelection",
							"valueSelection", "idTransaction" }, "idTransaction"
							+ "="
							+ DatabaseUtils.sqlEscapeString(idTransaction),
					null, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					// idTransaction is not returned.
					list.add(new Object[] { cursor.getInt(0),
							cursor.getString(1), cursor.getString(2) });
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectTransactionsSelectionsByTx","Error - Select Transaction Selections." + e.getMessage());
		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to select the install referrer
	 * 
	 * return: The install referrers stored in the device
	 */
	public List<Object[]> selectInstallReferrer() {
		List<Object[]> list = new ArrayList<Object[]>();
		LogManager logger = LogManager.getInstance();
		try {
			// Rows are {parentId, pixelLink, campaignName} as strings, sorted by parentId
			// descending.
			Cursor cursor = db.query(TABLE_NAME_INSTALL_REFERRER, new String[] {
					"parentId", "pixelLink", "campaignName" }, null, null, null,
					null, "parentId" + " desc");

			if (cursor.moveToFirst()) {
				do {
					list.add(new Object[] { cursor.getString(0),
							cursor.getString(1), cursor.getString(2) });
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","selectInstallReferrer","Error - Select User." + e.getMessage());
		}
		return list;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to check if a user exists in the db
	 * 
	 * params: KEY - The key to search, userId - The userId to search
	 *  
	 * return: true if the user exists, false otherwise
	 */
	public boolean existUser(String KEY, String userId) {
		boolean existUs = false;
		// Reads every value of KEY and compares with equals; the scan runs through the whole list
		// even after a match, and an empty table returns false.
		List<String> usersL = selectAll(TABLE_NAME_USER, KEY);
		for (String curUser : usersL) {
			if (userId.equals(curUser))
				existUs = true;
		}
		return existUs;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to check if a message exists in the db
	 * 
	 * params: KEY - The key to search, messageId - The messageId to search
	 *  
	 * return: true if the message exists, false otherwise
	 */
	public boolean existMessage(String KEY, String messageId) {
		boolean existMess = false;
		// Integer ids come back as their decimal text, so existMessage("idMessage", "42") is true
		// when message 42 is stored.
		List<String> messagesL = selectAll(TABLE_NAME_MESSAGE, KEY);
		for (String curMess : messagesL) {
			if (messageId.equals(curMess))
				existMess = true;
		}
		return existMess;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to check if a voucher exists in the db
	 * 
	 * params: KEY - The key to search, voucherId - The voucherId to search
	 *  
	 * return: true if the voucher exists, false otherwise
	 */
	public boolean existVoucher(String KEY, String voucherId) {
		boolean existVouch = false;
		// Used by insertVoucher with KEY voucherId to skip ids already stored.
		List<String> vouchersL = selectAll(TABLE_NAME_VOUCHER, KEY);
		for (String curVouch : vouchersL) {
			if (voucherId.equals(curVouch))
				existVouch = true;
		}
		return existVouch;
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to update a user object
	 * 
	 * params: user - The user object to update
	 */
	public void updateUser(User user) {
		ContentValues updatedValues = new ContentValues();
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO,"DBHelper","updateUser","begin");
		try {
			updatedValues.put("phoneNumber", user.getPhoneNumber());
			updatedValues.put("password", user.getPassword());
			// userId, country and countryCode are not part of the update, so they keep their
			// stored values; loginStatus is reset to 0.
			updatedValues.put("loginStatus", 0);
			updatedValues.put("authHash", user.getAuthHash());
			
			// An empty amount keeps the stored yoadAmount instead of blanking it.
			if (!user.getYoadAmount().equals(""))
				updatedValues.put("yoadAmount", user.getYoadAmount());
			
			updatedValues.put("birthdate", user.getBirthdate());
			updatedValues.put("city", user.getCity());
			updatedValues.put("address", user.getAddress());
			updatedValues.put("postcode", user.getPostcode());
			updatedValues.put("anonymous", user.getAnonymous());
			updatedValues.put("gender", user.getGender());
			updatedValues.put("lastname", user.getLastname());
			updatedValues.put("firstname", user.getFirstname());
			updatedValues.put("activateCode", user.getActivateCode());
			updatedValues.put("activateLink", user.getActivateLink());

			updatedValues.put("inviteFbMessage", user.getInviteFbMessage());
			updatedValues.put("inviteFbUrl", user.getInviteFbUrl());
			updatedValues.put("inviteEmailMessage",
					user.getInviteEmailMessage());
			updatedValues.put("inviteEmailUrl", user.getInviteEmailUrl());
			updatedValues.put("inviteTwMessage", user.getInviteTwMessage());
			updatedValues.put("inviteTwUrl", user.getInviteTwUrl());

			// Matches by userId; a user with no stored row updates 0 rows, which is only logged.
			String where = "userId=?";
			String[] whereArgs = { user.getId() };
			synchronized (syncObject) {
				int result = db.update(TABLE_NAME_USER, updatedValues, where, whereArgs);
				logger.log(Level.INFO,"DBHelper","updateUser","rows afected "+result);
			}
		
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","updateUser", "Exception " + e.getMessage());
		}
		updatedValues.clear();
	}

	// ----------------------------------------------------------------------------------------------------
	
	/**
	 * Method to update a user object's yoad amount
	 * 
	 * params: user - The user object to update
	 */
	public void updateYoad(User user) {
		ContentValues updatedValues = new ContentValues();
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO,"DBHelper","updateYoad","begin");
		try {
			
			// With an empty amount no column is put, and SQLiteDatabase.update rejects empty
			// values with an exception, which the catch logs, so nothing is written in that case.
			if (!user.getYoadAmount().equals(""))
			{
				updatedValues.put("yoadAmount", user.getYoadAmount());
				logger.log(Level.INFO,"DBHelper","updateYoad","update yoad "+user.getYoadAmount());
			}

			String where = "userId=?";
			String[] whereArgs = { user.getId() };
			synchronized (syncObject) {
				int result = db.update(TABLE_NAME_USER, updatedValues, where, whereArgs);
				logger.log(Level.INFO,"DBHelper","updateYoad","rows afected "+result);
			}
		
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","updateYoad", "Exception " + e.getMessage());
		}
		updatedValues.clear();
	}
	
	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to store the messages of a user, replacing the existing ones
	 * 
	 * params: user - The user whose messages are stored
	 */
	public void updateMessages(User user) {
		Vector<Message> messV = user.getMessages();

		for (int i = 0; i < messV.size(); i++) {

			Message curMess = messV.elementAt(i);
			// Each incoming message replaces any stored copy: deleteMessage removes the old row
			// with its screens, options, vouchers and resource files, and the message is then
			// stored again unless its deleted flag is 1. Example: message 42 stored and received
			// with deleted 1 ends up gone; received with deleted 0 it is stored afresh.
			String currentId = String.valueOf(curMess.getMessageId());

			// Existing messages are deleted and inserted again
			if (existMessage("idMessage", currentId) == true) {
				deleteMessage(String.valueOf(curMess.getMessageId()));
			}
			if (curMess.getDeleted() != 1) {
				// Re-inserting registers the resources anew with a null localPath, since
				// deleteMessage removed the old rows and files.
				insertMessage(curMess, user);
			}

		}
	}

	// ----------------------------------------------------------------------------------------------------
	
	/**
	 * Method to update a multimedia resource received in the params
	 * 
	 * return: an error code indicating if the update was successful or not
	 * 
	 */
	public int updateMultResource(MultimediaResource multResource) {
		ContentValues updatedValues = new ContentValues();
		int error=DownloadResource.DOWNLOAD_NO_ERROR;
		LogManager logger = LogManager.getInstance();
		try {
			// An empty filename is refused with DOWNLOAD_FAILED and nothing is written.
			if (!"".equals(multResource.getFilename()))
			{
				updatedValues.put("localPath", multResource.getFilename());
				// Matches the row by resource name; zero rows updated is only logged and still
				// returns DOWNLOAD_NO_ERROR.
				String where = "nameMR=" + DatabaseUtils.sqlEscapeString(multResource.getName());
				synchronized (syncObject) {
					int count = db.update(TABLE_NAME_MULTIMEDIA_RESOURCE, updatedValues, where, null);
					logger.log(Level.INFO,"DBHelper","updateMultResource","updated "+count+" rows");
				}
				updatedValues.clear();
			}
			else
			{
				logger.log(Level.SEVERE,"DBHelper","updateMultResource","Error: multimedia resource filename is empty!");
				error = DownloadResource.DOWNLOAD_FAILED;
			}
		} catch (Exception e) 
		{
			logger.log(Level.SEVERE,"DBHelper","updateMultResource","exception: "+e.getMessage());
			// On an exception, free internal storage below Constants.MIN_FREE_INTERNAL_STORAGE
			// reports DOWNLOAD_FAILED_MEMORY, distinguishing a full disk from other failures,
			// which report DOWNLOAD_FAILED.
			if (ActionExecute.getFreeInternalStorage() < Constants.MIN_FREE_INTERNAL_STORAGE)
			{
				logger.log(Level.SEVERE,"DBHelper","updateMultResource", "Error update MULTIMEDIA_RESOURCE: memory full");
				error=DownloadResource.DOWNLOAD_FAILED_MEMORY;
			}
			else
				error=DownloadResource.DOWNLOAD_FAILED;
		}
		return error;
	}
	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to mark the message with idMess as read
	 * 
	 * params: idMess - The id of the message
	 * 
	 * return: It sets the read value of the message to 1
	 */
	public void updateMessageLeido(String idMess) {
		LogManager logger = LogManager.getInstance();
		ContentValues updatedValues = new ContentValues();

		try {
			// Sets read to 1 for the matching id; an unknown id updates nothing and raises no
			// error.
			updatedValues.put("read", 1);
			String where = "idMessage=" + DatabaseUtils.sqlEscapeString(idMess);
			synchronized (syncObject) {
				db.update(TABLE_NAME_MESSAGE, updatedValues, where, null);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","updateMessageLeido","Error update MESSAGE: "+ e.getMessage());
		}
		updatedValues.clear();
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to update the visible value of a message
	 * 
	 * params: idMess - The id of the message
	 * 
	 * return: the result of the operation (0 if succesful, -1 otherwise)
	 * 
	 */
	public int updateMessageVisible(String idMess) {
		// Returns 0 whenever no exception occurs, including when no message has this id.
		int dev = 0;
		ContentValues updatedValues = new ContentValues();
		LogManager logger = LogManager.getInstance();

		try {
			// hidden == 0 -> Visible
			updatedValues.put("hidden", 0);
			String where = "idMessage=" + DatabaseUtils.sqlEscapeString(idMess);
			synchronized (syncObject) {
				db.update(TABLE_NAME_MESSAGE, updatedValues, where, null);
			}
			updatedValues.clear();
		} catch (Exception e) {
			dev = -1;
			logger.log(Level.SEVERE,"DBHelper","updateMessageVisible","Error update MESSAGE:" + e.getMessage());
		}
		return dev;
	}

	// ----------------------------------------------------------------------------------------------------
	
	/**
	 * Method to set the the value of new of a message to false
	 * 
	 * params: idMess - The id of the message
	 */
	public void updateMessageNoNew(String idMess) {
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO,"DBHelper","updateMessageNoNew","begin");
		ContentValues updatedValues = new ContentValues();
		try {
			// Clears the new flag; like the other flag updates it matches idMessage against a
			// quoted literal.
			updatedValues.put("new", 0);
			String where = "idMessage=" + DatabaseUtils.sqlEscapeString(idMess);
			synchronized (syncObject) {
				db.update(TABLE_NAME_MESSAGE, updatedValues, where, null);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","updateMessageNoNew", "Exception: " + e.getMessage());
		}
		updatedValues.clear();
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to mark a message in database with id idMess as deleted
	 * and remove its multimedia resources
	 * 
	 * params: idMess - The id of the message
	 */
	public void updateMessageDeleted(String idMess) {
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO,"DBHelper","updateMessageDeleted","begin");
		ContentValues updatedValues = new ContentValues();
		try {
			// Only the flag is set here; the MESSAGE row, its screens, options and vouchers
			// remain.
			updatedValues.put("deleted", 1);
			String where = "idMessage="	+ DatabaseUtils.sqlEscapeString(idMess);
			synchronized (syncObject) {
				db.update(TABLE_NAME_MESSAGE, updatedValues, where, null);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","updateMessageDeleted","Error update MESSAGE:" + e.getMessage());
		}
		updatedValues.clear();
		// The icon names still sit in the kept MESSAGE row, so their files and resource rows are
		// removed, while screen and option media stay.
		deleteMultResources(TABLE_NAME_MESSAGE, idMess);
	}

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Method to set the status of the message received transaction
	 * to the downloadStatus received
	 * 
	 * params: idMess - The id of the message, 
	 *         downloadStatus - new value of the status
	 */
	public void updateTxMessReceived(String idMess, int downloadStatus) {
		ContentValues updatedValues = new ContentValues();
		LogManager logger = LogManager.getInstance();

		try {
			logger.log(Level.INFO,"DBHelper","updateTxMessReceived","updating transaction idMess "+idMess+" downloadStatus " + downloadStatus);
			
			// The int status goes into a TEXT column; the where clause limits it to
			// received-message transactions of this message, and every such row is updated.
			updatedValues.put("status", downloadStatus);
			String where = "messageId=" + DatabaseUtils.sqlEscapeString(idMess) + " AND type=" +Transaction.TRANSTYPE_MSG_RECEIVED;
			int rows = 0;
			synchronized (syncObject) {
				rows = db.update(TABLE_NAME_TRANSACTION , updatedValues, where, null);
			}
			updatedValues.clear();

			logger.log(Level.INFO,"DBHelper","updateTxMessReceived","num rows affected "+rows);
			
		} catch (Exception e) {
			logger.log(Level.SEVERE,"DBHelper","updateTxMessReceived","Error update TRANSACTION:" + e.getMessage());
		}
	}
	
	
	// ----------------------------------------------------------------------------------------------------
	
	/**
	 * 
	 * Helper class to open the connection to the database
	 * and create the tables 
	 * 
	 */
	private static class OpenHelper extends SQLiteOpenHelper {

		/**
		 * SQLiteOpenHelper defers opening to getWritableDatabase, which calls onCreate for a new
		 * file or onUpgrade when the stored version is below DATABASE_VERSION.
		 */
		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		// ----------------------------------------------------------------------------------------------------
		
		/**
		 * Method to create the tables
		 * 
		 * params: db - database 
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			LogManager logger = LogManager.getInstance();
			logger.log(Level.INFO,"OpenHelper","onCreate","begin");
			
			String sqlCreate = "";
			// All nine tables are created in one try: if one statement fails, the later tables are
			// not created and the error is only logged, so onCreate still returns normally.
			try {
				sqlCreate = "CREATE TABLE " + TABLE_NAME_USER
						+ " (userId TEXT primary key,"
						+ "phoneNumber TEXT, password TEXT not null, country INTEGER not null, loginStatus INTEGER, authHash TEXT,"
						+ "yoadAmount TEXT,birthdate TEXT,city TEXT,address TEXT,postcode TEXT,anonymous INTEGER, "
						+ "countryCode TEXT,gender TEXT,lastname TEXT,firstname TEXT,activateCode TEXT,activateLink TEXT,"
						+ "inviteFbMessage TEXT,inviteFbUrl TEXT,inviteEmailMessage TEXT,inviteEmailUrl TEXT,"
						+ "inviteTwMessage TEXT,inviteTwUrl TEXT);";
				db.execSQL(sqlCreate);

				sqlCreate = "CREATE TABLE "
						+ TABLE_NAME_MESSAGE
						+ " (idMessage INTEGER primary key, campaignId INTEGER not null, productCategory TEXT not null,"
						+ "advertiserId INTEGER,expirationDate LONG,displayTime LONG,updateDate LONG,new INTEGER,"
						+ "hidden INTEGER,read INTEGER,deleted INTEGER,mainScreen INTEGER,"
						+ "messageDesc TEXT,termsConditions TEXT,backgroundColor INTEGER,"
						+ "textColor INTEGER,brandName TEXT,brandIcon TEXT not null,"
						+ "messageIcon TEXT not null,phoneNumber TEXT not null,"
						+ "isOpen TEXT not null,shareMessage TEXT not null,shareUrl TEXT not null,"
						+ "FOREIGN KEY(phoneNumber) REFERENCES "
						+ TABLE_NAME_USER
						+ "(phoneNumber),"
						+ "FOREIGN KEY(brandIcon) REFERENCES "
						+ TABLE_NAME_MULTIMEDIA_RESOURCE
						+ "(brandIcon) ON DELETE CASCADE,"
						+ "FOREIGN KEY(messageIcon) REFERENCES "
						+ TABLE_NAME_MULTIMEDIA_RESOURCE
						+ "(messageIcon) ON DELETE CASCADE);";
				db.execSQL(sqlCreate);

				sqlCreate = "CREATE TABLE "
						+ TABLE_NAME_SCREEN
						+ " (screenId INTEGER primary key, type INTEGER not null, lastScreenId INTEGER not null,"
						+ "nextScreenId INTEGER not null,actionId INTEGER not null,actionType INTEGER not null,"
						+ "text TEXT not null,url TEXT not null,voucher INTEGER,inputId INTEGER,inputType INTEGER,"
						+ "sound TEXT,image TEXT,video TEXT,idMessage INTEGER not null,inputText TEXT,"
						+ "FOREIGN KEY(sound) REFERENCES "
						+ TABLE_NAME_MULTIMEDIA_RESOURCE
						+ "(sound) ON DELETE CASCADE,"
						+ "FOREIGN KEY(image) REFERENCES "
						+ TABLE_NAME_MULTIMEDIA_RESOURCE
						+ "(image) ON DELETE CASCADE,"
						+ "FOREIGN KEY(video) REFERENCES "
						+ TABLE_NAME_MULTIMEDIA_RESOURCE
						+ "(video) ON DELETE CASCADE,"
						+ "FOREIGN KEY(idMessage) REFERENCES "
						+ TABLE_NAME_MESSAGE + "(idMessage));";

				db.execSQL(sqlCreate);

				// nameMR is the key the other tables use to refer to a resource; type has TEXT
				// affinity, so the numbers bound by the inserts are stored as text and read back
				// with getInt.
				sqlCreate = "CREATE TABLE "
						+ TABLE_NAME_MULTIMEDIA_RESOURCE
						+ " (nameMR TEXT PRIMARY KEY, url TEXT, type TEXT, localPath TEXT, typeImage INTEGER );";

				db.execSQL(sqlCreate);

				// id is the rowid key while optionId may repeat; image is not null, which is why
				// insertOption binds an empty string when there is no image.
				sqlCreate = "CREATE TABLE "
						+ TABLE_NAME_OPTION
						+ " (id INTEGER PRIMARY KEY, optionId INTEGER not null, text TEXT not null,"
						+ "nextScreenId INTEGER not null,image TEXT not null,screenId INTEGER not null,random TEXT,"
						+ "FOREIGN KEY(image) REFERENCES "
						+ TABLE_NAME_MULTIMEDIA_RESOURCE
						+ "(image) ON DELETE CASCADE ,"
						+ "FOREIGN KEY(screenId) REFERENCES " + TABLE_NAME_SCREEN
						+ "(screenId));";

				db.execSQL(sqlCreate);

				// messId links a voucher to a message without a declared foreign key.
				sqlCreate = "CREATE TABLE "
						+ TABLE_NAME_VOUCHER
						+ " (voucherId INTEGER primary key, messId INTEGER );";

				db.execSQL(sqlCreate);

				// Transactions creation

				sqlCreate = "CREATE TABLE "
						+ TABLE_NAME_TRANSACTION
						+ " (idTransaction INTEGER primary key, type INTEGER, date LONG, screenId TEXT, messageId INTEGER,"
						+ " msisdn TEXT, status TEXT, videoRep TEXT, messIdParam TEXT, campaignId INTEGER, expirationDate LONG );";

				// screenId is TEXT here, matching the bindString used by insertTransaction, while
				// messageId is numeric.
				db.execSQL(sqlCreate);

				// idSelection is the rowid key, filled by SQLite when left unbound; idTransaction
				// ties each selection to its transaction.
				sqlCreate = "CREATE TABLE "
						+ TABLE_NAME_TRANSACTION_SELECTIONS
						+ " (idSelection INTEGER PRIMARY KEY, keySelection TEXT not null, "
						+ "valueSelection TEXT not null, idTransaction INTEGER, FOREIGN KEY(idTransaction)"
						+ " REFERENCES " + TABLE_NAME_TRANSACTION
						+ " (idTransaction) );";

				db.execSQL(sqlCreate);

				sqlCreate = "CREATE TABLE "
						+ TABLE_NAME_INSTALL_REFERRER
						+ " (parentId TEXT PRIMARY KEY, pixelLink TEXT , campaignName TEXT );";
				db.execSQL(sqlCreate);
			} catch (Exception e) {
				logger.log(Level.SEVERE,"OpenHelper","onCreate","Error - Data Base Creation:" + e.getMessage());
			}
		}
		
		// ----------------------------------------------------------------------------------------------------

		/**
		 * 
		 * Method to upgrade the version of the database
		 * 
		 * params: db - database , oldVersion - the old version of the database, newVersion - the new version of the database
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LogManager logger = LogManager.getInstance();
			logger.log(Level.SEVERE,"OpenHelper","onUpgrade","Upgrading database, this will drop tables and recreate"
							+ ": old version:"+oldVersion+", new version="+newVersion);
			
			// True on every upgrade call, since SQLiteOpenHelper passes DATABASE_VERSION as the
			// target. The blocks below are cumulative: from version 1 all three run, from 2 the
			// OPTION and TRANSACTIONS ones, and from 3 only TRANSACTIONS.
			if (oldVersion < DATABASE_VERSION)
			{
				// recreate the tables whose schema changed since oldVersion
				if (oldVersion == 1)
				{
					// Dropping discards the stored user and messages; this block leaves SCREEN,
					// VOUCHER and MULTIMEDIA_RESOURCE rows in place.
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_USER);
					db.execSQL("CREATE TABLE "
							+ TABLE_NAME_USER
							+ " (userId TEXT primary key,"
							+ "phoneNumber TEXT, password TEXT not null, country INTEGER not null, loginStatus INTEGER, authHash TEXT,"
							+ "yoadAmount TEXT,birthdate TEXT,city TEXT,address TEXT,postcode TEXT,anonymous INTEGER, "
							+ "countryCode TEXT,gender TEXT,lastname TEXT,firstname TEXT,activateCode TEXT,activateLink TEXT,"
							+ "inviteFbMessage TEXT,inviteFbUrl TEXT,inviteEmailMessage TEXT,inviteEmailUrl TEXT,"
							+ "inviteTwMessage TEXT,inviteTwUrl TEXT);"
								);
					
	
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MESSAGE);
					db.execSQL("CREATE TABLE "
							+ TABLE_NAME_MESSAGE
							+ " (idMessage INTEGER primary key, campaignId INTEGER not null, productCategory TEXT not null,"
							+ "advertiserId INTEGER,expirationDate LONG,displayTime LONG,updateDate LONG,new INTEGER,"
							+ "hidden INTEGER,read INTEGER,deleted INTEGER,mainScreen INTEGER,"
							+ "messageDesc TEXT,termsConditions TEXT,backgroundColor INTEGER,"
							+ "textColor INTEGER,brandName TEXT,brandIcon TEXT not null,"
							+ "messageIcon TEXT not null,phoneNumber TEXT not null,"
							+ "isOpen TEXT not null,shareMessage TEXT not null,shareUrl TEXT not null,"
							+ "FOREIGN KEY(phoneNumber) REFERENCES "
							+ TABLE_NAME_USER
							+ "(phoneNumber),"
							+ "FOREIGN KEY(brandIcon) REFERENCES "
							+ TABLE_NAME_MULTIMEDIA_RESOURCE
							+ "(brandIcon) ON DELETE CASCADE,"
							+ "FOREIGN KEY(messageIcon) REFERENCES "
							+ TABLE_NAME_MULTIMEDIA_RESOURCE
							+ "(messageIcon) ON DELETE CASCADE);"
								);
					// IF NOT EXISTS lets this run whether or not the referrer table is already
					// there.
					db.execSQL("CREATE TABLE IF NOT EXISTS "+ TABLE_NAME_INSTALL_REFERRER
								+ " (parentId TEXT PRIMARY KEY, pixelLink TEXT , campaignName TEXT );"
							);
				}

				if (oldVersion <= 2)
				{
					// Existing options are lost; screens keep their rows but have no options until
					// their messages are stored again.
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_OPTION);
					
					db.execSQL("CREATE TABLE "
							+ TABLE_NAME_OPTION
							+ " (id INTEGER PRIMARY KEY, optionId INTEGER not null, text TEXT not null,"
							+ "nextScreenId INTEGER not null,image TEXT not null,screenId INTEGER not null,random TEXT,"
							+ "FOREIGN KEY(image) REFERENCES "
							+ TABLE_NAME_MULTIMEDIA_RESOURCE
							+ "(image) ON DELETE CASCADE ,"
							+ "FOREIGN KEY(screenId) REFERENCES " + TABLE_NAME_SCREEN
							+ "(screenId));");
				}					

				if (oldVersion <= 3)
				{
					// Pending transactions are dropped; TRANSACTION_SELECTIONS is not recreated
					// and keeps its rows.
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_TRANSACTION);

					db.execSQL("CREATE TABLE " + TABLE_NAME_TRANSACTION + " (idTransaction INTEGER primary key, type INTEGER, date LONG, screenId TEXT, messageId INTEGER,"
							+ " msisdn TEXT, status TEXT, videoRep TEXT, messIdParam TEXT, campaignId INTEGER, expirationDate LONG );");
				}				
				
			}

		}
	}

}
