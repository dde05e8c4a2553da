/*
 * Keeps at most one system message as a JSON string under one settings key and rebuilds it with
 * Gson on every read. get falls back to a new empty message for blank or unreadable data, and
 * getActive filters that result by the current time. save validates, tidies and stamps the message
 * before writing it, while remove writes an empty string; both go through store, which persists
 * the settings at once.
 */
package org.renrovo.server.message;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.server.SystemMessage;
import org.renrovo.core.settings.DcSettings;

/**
 * Manages the server wide system message, stored in the settings.
 * 
 * There is only one system message available at the moment, so saving a new one will overwrite the old message.
 */
public class SystemMessageManager {

	private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(SystemMessageManager.class.getName());
	private static final SystemMessageManager instance = new SystemMessageManager();
	
	public static SystemMessageManager getInstance() {
		return instance;
	}
	
	private SystemMessageManager() {}
	
	/**
	 * Returns the stored system message. When the stored value cannot be
	 * read back correctly, an empty system message is returned instead.
	 */
	public synchronized SystemMessage get() {
		String stored = DcSettings.getString("server_system_message");
		
		if (stored != null && !stored.isBlank()) {
			try {
				SystemMessage message = new Gson().fromJson(stored, SystemMessage.class);
				// Gson can yield null here, for example for the stored JSON literal null, which
				// then gets the same empty fallback as a blank value.
				if (message != null) 
					return message;
				
			} catch (JsonParseException jpe) {
				logger.warn("The stored system message could not be read", jpe);
			}
		}
		
		return new SystemMessage();
	}
	
	/**
	 * The currently active system message, as determined for the current time.
	 * 
	 * @return The active system message, or null when it is not active.
	 */
	public SystemMessage getActive() {
		SystemMessage message = get();
		
		if (message.checkActive(System.currentTimeMillis())) {
			return message;
		} else {
			return null;
		}
	}
	
	/**
	 * Stores the given system message after basic validation.
	 * 
	 * @param message The system message to store.
	 * @param username The name of the user setting the system message.
	 * @return An error resource key when the message is invalid, null when the message was stored.
	 */
	public synchronized String save(SystemMessage message, String username) {
		if (message == null || message.checkEmpty()) {
			return "msgSystemMessageEmpty";
		}
		
		long now = System.currentTimeMillis();
		long until = message.getUntil();
		
		// An until of 0 means no end time and skips the check; with from 1000 and until 900 the
		// message is rejected, as it would end before it starts.
		if (until != 0) {
			if (until <= now || until <= message.getFrom()) {
				return "msgSystemMessageEndTime";
			}
		}
		
		// cleanup the content
		String text = message.getText().replaceAll("\\s+", " ").trim();
		// Each run of whitespace, line breaks included, has already become one space, so "a", two
		// newlines and "b" become "a b"; the text is then cut to 500 characters.
		if (text.length() > 500) {
			text = text.substring(0, 500);
		}
		message.setText(text);
		
		// the time of saving serves as the id
		message.setId(now);
		
		// Because the id is the save time, every save gets a new id, even for unchanged text.
		store(new Gson().toJson(message));
		
		logger.info("The system message has been set by [" + username + "]");
		return null;
	}

	/**
	 * Removes (clears) the currently set system message.
	 */
	public synchronized void remove(String username) {
		// get treats this empty value as blank and returns a new empty message.
		store("");

		logger.info("The system message has been removed by [" + username + "]");
	}
	
	private void store(String value) {
		DcSettings.set("server_system_message", value);
		DcSettings.getSettings().save();
	}
}
