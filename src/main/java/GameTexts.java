/*
 * Holds the game's fixed display text and resource names as interface constants, plus a shared
 * small system font. Short lists are written inline. The sprite paths, ending lines, character
 * blurbs and help pages come from static methods in the nested Init class, which run once, in
 * declaration order, when the interface's constants are first initialized. The help and about
 * texts are arrays of pages, and each page is an array of display lines.
 */
import javax.microedition.lcdui.Font;

/**	游戏文本常量
 */
public interface GameTexts
{
	/*********************************** 系统配置区 ***********************************/
	// 定义小字体
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/*********************************** 字符串定义区 ***********************************/
	// 精灵帧动画路径
	public static final String[] FIGHTER_FILES = Init.initSpritePaths();

	// 通关提示
	public static final String[] ENDING_LINES = Init.initVictoryMessages();

	// 游戏背景故事
	public static final String[] FIGHTER_INFO = Init.initStoryTexts();

	// 游戏故事模式显示
	public static final String[] INFO_LINES = { "此模式", "尚未开启", "请先进行", "故事模式" };

	// 游戏难度名称
	public static final String[] DIFFICULTY_NAMES = { "简单", "普通", "困难" };

	// 游戏时间限制
	public static final String[] TIME_LIMIT_NAMES = { "60", "99", "无限" };

	// 游戏帮助
	public static final String[][] HELP_PAGES = Init.initHelpTexts();

	// 关于信息
	public static final String[][] ABOUT_PAGES =
	{
		new String[] { "游戏名称:", "武状元大战唐伯虎", "发行商:示例发行", "提供商:示例工作室",
				"客服电话:", "000-00000000", "客服邮箱:", "service@support.example" },
		new String[] { "" }
	};

	// 游戏故事内容
	public static final String[] INTRO_CAPTIONS =
	{ 
			"俺，曾经有过一段美好的爱情。", "直到有一天 。。。", "从此俺恨上了小白脸。。。",
			"见到小白脸，俺总控制不住自己！", "很多小白脸因此来找俺单挑，直到有一天一个姓唐的小白脸。。。",
	};

	// 游戏菜单选项
	public static final String[] SOFTKEY_LABELS =
	{ 
		"选择", "", "",
		"返回", "选择", "返回",
		"跳过", "下一个", "保存",
		"返回", "下页",   "",
		"翻页", "返回", "确定",
		"返回", "跳过", "",
		"放弃学习", "", "免费下载",
		"返回", "免费下载", "退出"
	};

	/**	文本初始化：接口中的静态方法在手机上不可调用，故放在内部类中
	 */
	static final class Init
	{
		/**
		 * Called during GameTexts initialization after smallFont has been assigned, so smallFont
		 * is already set when it is read here. Supplies FIGHTER_FILES.
		 */
		static String[] initSpritePaths()
		{
			smallFont.getHeight();
			String[] btt_01 = new String[] { 
					"", "", "第一回合", "第二回合", "第三回合", "开战","胜利","失败","平局"
			};

			// Six fighter paths numbered 00 to 05. The array is rebuilt on every call, but the
			// interface calls this method only once.
			return new String[]
			{ 
					"/Player_00",		"/Player_01",
					"/Player_02",		"/Player_03",
					"/Player_04",		"/Player_05"
			};
		}

		/**
		 * Supplies ENDING_LINES, which holds the completion message as three separate lines.
		 */
		static String[] initVictoryMessages()
		{
			String[] btt_02 = new String[] 
			{ 
				"/Player_00P",		"/Player_01P",
				"/Player_02P",		"/Player_03P",
				"/Player_04P",		"/Player_05P"
			};

			return new String[]
			{ 
				"恭喜您已通关!",					"期待您下次展现",					"更高超的格斗技巧" 
			};
		}

		static String[] initStoryTexts()
		{
			String[] character = { "唐伯虎", "秋香", "华文", "华武", "武状元","夺命书生" };
			String[] menuText = { "返回游戏", "游戏设置", "游戏帮助", "返回菜单" };
			// Twenty-four short fragments that fall into six groups of four lines each. The fifth
			// group ends with an empty string, so every group is four entries long and group k
			// starts at index 4 * k.
			return new String[]
					{
				"江南四大才", "子之首。对",
				"秋香一见钟", "情。", 
				"华府丫鬟，", "美丽善良，",
				"十分崇拜   ", "唐伯虎。",
				"华府大公子", "骨骼和智商", "都非常",
				"“超凡”",
				"华府二公子", "骨骼和智商", "都非常",
				"“脱俗”",
				"华府家丁，", "身强力壮，", "身手不凡。",
				"", "宁皇打手，",   "武功深不可", "测，与唐伯",
				"虎有世仇。",
					};
		}

		/**
		 * Supplies HELP_PAGES.
		 */
		static String[][] initHelpTexts()
		{
			String[] basicInfos =
				{ 
				"按4和6键左右移动", "按1、2、3键跳跃", "按5键近距离攻击", "按8键发出重攻击", "7/9键必杀技", "0键超必杀技",
				"连续按5键连击",    "打倒对手获得胜利"
			};
			
			String[] tutorial = 
			{ 
					"下面进入教学模式",             "请按4、6键把角",     "色移动到箭头标注",   "的地点。",            "请连续按5键发出",    "连击。",
					"请按1键、2键或",               "3键起跳。",         "现在按5键发动空",     "现中攻击！",           "请按7键发动超必",    "杀第一式",
					"请注意，超必杀技",             "只有在气槽",        "达到1级以上时才",     "能发动。",             "请按9键发动必杀",    "请按8键发动搞笑必杀！",
					"恭喜通过教学！"
			};
			
			String[][] easySkill = 
			{
					new String[] { "故事模式中，打败", "敌人可获得秘籍", "" }, 
					new String[] { "最多可以学习2种", "秘籍，新的秘籍会", "替换掉原有的秘籍" }, 
					new String[] { "从秘籍学来的技能", "，有些需要消耗气", "才能使用" },
					new String[] { "学会用秘籍来弥补", "武将的缺点", "" }, 
					new String[] { "防御槽降为0时会", "发生防御崩溃，僵", "硬一段时间" },
					new String[] { "没有浮空效果的技", "能连续打中敌人多", "次,就无法再打中了" }, 
					new String[] { "攻击、被攻击都会", "增加气。", "" }, 
					new String[] { "拥有1个阶", "段的气就可以发动", "终极技能了" }
			};

			// Four pages. Page 0 holds a single empty line, and pages 1 to 3 hold ten, ten and
			// eight lines, so any code that pages through them must read each page's own length.
			return new String[][]
			{ 
				new String[]{ "" },
				new String[]{ "超级格斗无厘头恶搞之", "武状元大战唐伯虎。", "大家熟悉的各大明星通", "通登场为你搞笑。", "游戏中我们的目标就是：", "以各种方式揍扁敌人！", "对，就是这么简单！",
						"操作方法：", "4/6键:左右移动,连按两次","为冲刺或急退"},
				new String[]{ "1/2/3键：分别为向","左跳、垂直跳和向右跳","7键：超必杀技1，", "需要1个等级的气。", "9键：超必杀技2，", "需要1个等级的气。", "8键：恶搞超必杀，", "需要1个等级的气。",
						"方向键的上下左右分别对应", "数字键的2846。"},
				new String[]{ "左/右软键：确定/返回", "小提示：","1.普通攻击前2段可以连接",  "大部分超必杀技。","2.超必杀技一般都有明显的", "优点和缺点。", "3.攻守兼备才是最佳策略。", 
						""
				}
			};
		}
	}
}
