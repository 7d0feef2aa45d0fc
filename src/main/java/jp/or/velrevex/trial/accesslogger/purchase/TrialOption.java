/*
 * Defines the fixed list of trial options as instances of a closed class, each pairing a key
 * string with a title string resource and a mode. The private constructor means the five entries
 * in options are every instance there is.
 */
package jp.or.velrevex.trial.accesslogger.purchase;

import jp.or.velrevex.trial.accesslogger.R;

/**
 * お試しオプション種別を保持する型安全列挙パターン実装クラス。<br />
 *
 */
public final class TrialOption {
  /**
   * 操作モードを定義する。<br />
   *
   */
  private static final class Mode {
    /**
     * These are the values stored in TrialOption.mode. Every listed option uses KIND_ONE.
     */
    public static final int KIND_ONE   = 1;
    public static final int KIND_TWO   = 2;
    private static final int[] VALUES = { KIND_ONE, KIND_TWO };
  }

  /**
   * お試しオプションリスト
   */
  public static final TrialOption options[] = {
    new TrialOption("trial_option_001", R.string.option_item001, Mode.KIND_ONE),
    new TrialOption("trial_option_002", R.string.option_item002, Mode.KIND_ONE),
    new TrialOption("trial_option_003", R.string.option_item003, Mode.KIND_ONE),
    new TrialOption("trial_option_004", R.string.option_item004, Mode.KIND_ONE),
    new TrialOption("trial_set_001", R.string.option_item005, Mode.KIND_ONE)
  };
  
  /**
   * 識別キー
   */
  public String key;
  /**
   * タイトルリソースID
   */
  public int titleResId;
  /**
   * Holds one of the Mode constants.
   */
  public int mode;
  /**
   * コンストラクタ
   * @param key
   * @param titleResId
   */
  private TrialOption(String key, int titleResId, int mode) {
    this.key = key;
    this.titleResId = titleResId;
    this.mode = mode;
  }
}
