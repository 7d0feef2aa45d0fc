/*
 * Two parallel arrays of broadcast action strings, where index i pairs the start action with the
 * end action of the same alarm slot.
 */
package jp.or.velrevex.trial.accesslogger;

/** アラーム用アクションの定数群
 */
public final class AlarmActions {
	public static final String startActions[] = {
		"jp.or.velrevex.trial.accesslogger.action.1_start",
		"jp.or.velrevex.trial.accesslogger.action.2_start",
	};
	public static final String endActions[] = {
		"jp.or.velrevex.trial.accesslogger.action.1_end",
		"jp.or.velrevex.trial.accesslogger.action.2_end",
	};
}
