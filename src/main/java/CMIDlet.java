/*
 * Application entry point that keeps one shared Display and one GameCanvas in static fields. The
 * first startApp creates both, makes the canvas current and runs it on its own thread. Later
 * resumes only call showNotify, pauseApp calls hideNotify, and destroyApp ends the MIDlet only
 * once the canvas exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**	MIDlet主类
 */
public class CMIDlet extends MIDlet
{
	/*********************************** 全局变量定义 ***********************************/
	static CMIDlet instance;			// 当前实例
	static GameCanvas game = null;		// 游戏画面实例

	static Display display = null;		// 显示器实例

	/*********************************** 主程序区 ***********************************/
	/**	构造函数
	 */
	public CMIDlet()
	{
		super();
		CMIDlet.instance = this;
	}

	/**	开始运行程序
	 */
	public final void startApp()
	{
		// 初始化
		if ( CMIDlet.display == null )
		{
			CMIDlet.display = Display.getDisplay ( this );
		}

		// The null check keeps a resume from creating a second canvas and a second game thread.
		if ( CMIDlet.game == null )
		{
			CMIDlet.game = new GameCanvas ( this );
			CMIDlet.display.setCurrent ( CMIDlet.game );
			new Thread ( CMIDlet.game ).start();
		}

		// 唤起画面
		CMIDlet.game.showNotify();
	}

	/**	暂停运行程序
	 */
	public final void pauseApp()
	{
		// 挂起画面
		CMIDlet.game.hideNotify();
	}

	/**	销毁程序
	 *	@param unconditional 是否强制销毁程序
	 */
	public final void destroyApp ( boolean unconditional )
	{
		try 
		{
			if ( CMIDlet.game != null )
			{
				this.notifyDestroyed();				
			}
		}
		catch ( Exception e )
		{
		}
	}
}
