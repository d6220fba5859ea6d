/*
 * Keeps the resource counters of one game level: four string-to-integer maps for balance, spent,
 * earned and bought amounts, plus the level number, a timestamp and a session id. The spent,
 * earned and bought totals grow through the up methods, while the balance map is replaced as a
 * whole. setNew stamps the time and session the first time the level is marked new. MetricsStorage
 * reads the maps through the package-level getters when it builds its JSON, and it uses the clone
 * method to carry counters into another storage.
 */
package com.eltenix.core.logic;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

public class LevelData implements Serializable {
	
	private final static long serialVersionUID = 5L;
	private final static String TAG = LevelData.class.getSimpleName();
	
	private boolean isNew = false;
	/**
	 * Zero means the level was never stamped; MetricsStorage.putLevelData writes no level data at
	 * all while it stays zero.
	 */
	private long timestamp = 0;
	private long sessionId; 
	private int level = 1;
	private long localDuration;
	private long absoluteDuration;
	private HashMap<String, Integer> balance = new HashMap<String, Integer>();
	private HashMap<String, Integer> spent = new HashMap<String, Integer>();
	private HashMap<String, Integer> earned = new HashMap<String, Integer>();
	private HashMap<String, Integer> bought = new HashMap<String, Integer>();
	
	public LevelData() {
		
	}

	public LevelData(int lvl, boolean isN) {
		this();
		this.level = lvl;
		this.setNew(isN);	
	}
	
	/**
	 * Once isNew is true, every later call does nothing, so the first call with true fixes the
	 * timestamp and session id for good. A call with false on a level that is not new changes
	 * nothing.
	 */
	public void setNew(boolean isN) {
		//Новый уровень может быть только один, все попытки проигнорировать
		if (!isNew) {
			isNew = isN;
			if (isNew) {
				timestamp = DeviceUtils.getCurrentUnixTime();
				sessionId = SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId();
			}
		}
	}
	
	/**
	 * Adds val to the running total for key, or starts the key at val. For example, "gold" with 5
	 * and then 3 gives 8. A negative val lowers the total, and int overflow wraps.
	 */
	void upSpend(String key, int val) {
		if(spent.containsKey(key)) {
			Integer old = spent.get(key);
			int nval = old + val;
			spent.put(key, nval);
		} else {
			spent.put(key, val);
		}
	}
	
	/**
	 * Same accumulation as upSpend, applied to the earned map.
	 */
	void upEarned(String key, int val) {
		if(earned.containsKey(key)) {
			Integer old = earned.get(key);
			int nval = old + val;
			earned.put(key, nval);
		} else {
			earned.put(key, val);
		}
	}
	
	/**
	 * Same accumulation as upSpend, applied to the bought map.
	 */
	void upBought(String key, int val) {
		if(bought.containsKey(key)) {
			Integer old = bought.get(key);
			int nval = old + val;
			bought.put(key, nval);
		} else {
			bought.put(key, val);
		}
	}
	
	/**
	 * A null map keeps the current balance. Otherwise the given map object itself is stored, so
	 * later changes the caller makes to it show up here, and clearResources empties it.
	 */
	void setBalance(HashMap<String, Integer> b) {
		if(b != null) {
			balance = b;
		}
	}

	public int getLevel() {
		return level;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isNew() {
		return isNew;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\nLevel: ").append(level);
		builder.append("\nTimestanp: ").append(timestamp);
		builder.append("\nIsNew: ").append(isNew);
		builder.append("\nBalance: ").append(balance.toString());
		builder.append("\nSpent: ").append(spent.toString());
		builder.append("\nEarned: ").append(earned.toString());
		builder.append("\nBought: ").append(bought.toString());
		
		return builder.toString();
	}
	
	/**
	 * These getters return the live maps, so callers that change them change this level's
	 * counters.
	 */
	HashMap<String, Integer> getBalance() {
		return balance;
	}

	HashMap<String, Integer> getEarned() {
		return earned;
	}

	HashMap<String, Integer> getSpent() {
		return spent;
	}

	HashMap<String, Integer> getBought() {
		return bought;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Копия уровня с теми же счетчиками, но не новая и без времени
	 */
	LevelData createLevelDataForClone() {
		// Each map is copied with HashMap.clone, and the values are immutable Integers, so the
		// copy's counters change independently of these. The sessionId field is not copied and
		// stays 0.
		LevelData result = new LevelData();
		result.level = level;
		result.isNew = false; 
		result.timestamp = 0;
		result.balance = (HashMap<String, Integer>)balance.clone();
		result.earned = (HashMap<String, Integer>)earned.clone();
		result.spent = (HashMap<String, Integer>)spent.clone();
		result.bought = (HashMap<String, Integer>)bought.clone();
		result.localDuration = localDuration;
		result.absoluteDuration = absoluteDuration;
		
		return result;

	}

	long getSessionId() {
		return sessionId;
	}

	/**
	 * Empties the maps in place instead of replacing them, so any object holding the same map
	 * references sees them empty too.
	 */
	void clearResources() {
		balance.clear();
		earned.clear();
		spent.clear();
		bought.clear();
	}
}
