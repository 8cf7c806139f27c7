/*
 * Sends one text message in the background and records the outcome in GameCanvas's payment fields.
 * send raises the static sending flag and starts a thread whose run loop calls sendMessage. The
 * connection address and body come from GameCanvas.smsUrl and GameCanvas.smsContent. After a send,
 * or after a NumberFormatException, the payment step and phase are advanced and the settings are
 * saved. Any other exception sets payPhase to 5 and appends the error text to payNote.
 */
import javax.microedition.io.Connector;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**	短信发送器
 */
public final class SmsSender implements Runnable
{
	/*********************************** 全局变量定义 ***********************************/
	private static boolean sending = false;

	/*********************************** 主程序部分 ***********************************/
	/**	开始运行SMS发送器
	 *	@param strSmsText 短信内容
	 *	@param strSmsAddr 短信地址
	 */
	public static final void send ( String strSmsText, String strSmsAddr )
	{
		// 设置发送状态
		SmsSender.sending = true;

		// 创建线程并开始
		( new Thread ( new SmsSender() ) ).start();
	}

	/**	通过SMS发送短信
	 */
	public static final void sendMessage()
	{
		MessageConnection conn = null;
		TextMessage message = null;

		try
		{
			// 获取连接
			conn = ( MessageConnection ) Connector.open ( GameCanvas.smsUrl );
			message = null;

			// 设置短信内容，并发送
			message = ( TextMessage ) conn.newMessage ( MessageConnection.TEXT_MESSAGE );
			message.setPayloadText ( GameCanvas.smsContent );
			conn.send ( message );

			// 关闭连接
			conn.close();

			// 更新费用统计状态
			if ( GameCanvas.sms.getFeeMode() == 1 )
			{
				GameCanvas.payPhase = 4;
			}
			else
			{
				if ( GameCanvas.payStep == 2 )
				{
					GameCanvas.payStep = 1;
					GameCanvas.payPhase = 6;
				}
				else
				{
					GameCanvas.payStep = 0;
					GameCanvas.payPhase = 4;
				}
			}

			// 保存设置
			GameCanvas.saveSettings();

			// 重设状态
			SmsSender.sending = false;
		}
		catch ( NumberFormatException e )
		{
			// 重设状态
			SmsSender.sending = false;

			// 更新费用统计状态
			if ( GameCanvas.sms.getFeeMode() == 1 )
			{
				GameCanvas.payPhase = 4;
			}
			else
			{
				if ( GameCanvas.payStep == 2 )
				{
					GameCanvas.payStep = 1;
					GameCanvas.payPhase = 6;
				}
				else
				{
					GameCanvas.payStep = 0;
					GameCanvas.payPhase = 4;
				}
			}

			// 保存设置
			GameCanvas.saveSettings();
		}
		catch ( Exception e )
		{
			// 重设状态
			SmsSender.sending = false;

			// 更新失败状态
			GameCanvas.payPhase = 5;
			GameCanvas.payNote = new StringBuffer().append( GameCanvas.payNote ).append( e.getMessage() ).append( e.toString() ).toString();
		}
	}


	/*********************************** 线程部分 ***********************************/
	/**	线程循环，发送短信
	 */
	public final void run()
	{
		// sendMessage clears sending after a send and in each exception handler, so the loop
		// normally makes a single attempt, sleeps one second, then exits.
		while ( SmsSender.sending )
		{
			// 发送短信
			try
			{
				SmsSender.sendMessage();

				// 空闲
				Thread.sleep ( 1000 );
			}
			catch ( Exception e )
			{
			}
		}
	}
}
