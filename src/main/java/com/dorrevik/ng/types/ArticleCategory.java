package com.dorrevik.ng.types;

/**
 * Category numbers are sparse and there is no lookup from number back to constant, only getValue.
 */
public enum ArticleCategory {

	// 随笔
	CATEGORY_REPUBLIC(9),
	// 官方公告
	CATEGORY_NOTICE(12),
	// 新闻
	CATEGORY_NEWS(13),
	// 帐号问题
	CATEGORY_ACCOUNT(14),
	// 攻略
	CATEGORY_STRATEGY(15),
	// 新人指南
	CATEGORY_GUIDE(16),
	// 业内新闻
	CATEGORY_PROFESSIONAL_NEWS(24),
	// 评测
	CATEGORY_EVALUATION(25),
	// 电竞比赛
	CATEGORY_SPORT(26),
	// 厂商动态
	CATEGORY_INTERVIEW(28),
	// 游戏快讯
	CATEGORY_GAME_TRACK(30),
	// 无力吐槽
	CATEGORY_BY_TALK(34),
	// 原创小说
	CATEGORY_NOVEL(52);
	private int value = 0;

	ArticleCategory(int value) {
		this.value = value;
	}

	public final int getValue() {
		return value;
	}
}
