/**	数据队列类
 *	支持栈顶压入/弹出，以及从头部出队
 */
public final class IntDeque
{
	/*********************************** 全局变量定义 ***********************************/
	private int capacity;	// 容器可用大小
	/**
	 * top is the index of the last pushed value, -1 when empty. head is the next index dequeue
	 * reads. Neither wraps, so capacity limits the total pushes since init.
	 */
	private int top;		// 队列尾
	private int head;		// 队列头

	boolean dirty;			// 状态标记

	/** 存储数据的数组 */
	private int[] data;

	/*********************************** 主程序部分 ***********************************/
	/**	初始化
	 *	@param size 初始大小
	 */
	public final void init ( int size )
	{
		this.top = -1;
		this.head = 0;
		this.capacity = size;
		this.dirty = false;
		this.data = new int[this.capacity];
	}

	/**	压入栈
	 *	@param v 记录
	 */
	public final void push ( final int v )
	{
		this.data[++this.top] = v;
	}

	/**	弹出栈
	 *	@return 记录
	 */
	public final int pop()
	{
		// 获取栈顶元素
		int v = this.data[this.top];

		// 清空栈顶元素
		this.data[this.top] = 0;
		this.top--;

		return v;
	}

	/**	出队列
	 *	@return 弹出
	 */
	public final int dequeue()
	{
		// 取出元素
		int v = this.data[this.head];

		// 清空已出队列元素
		this.data[this.head] = 0;

		// 更新队列头
		this.head++;

		return v;
	}

	/**	栈大小
	 */
	public final int size()
	{
		// Example: three pushes and one dequeue give top 2, head 1 and size 2.
		return 1 + this.top - this.head;
	}

	/**	窥视栈顶
	 */
	public final int peek()
	{
		// 获取栈顶元素
		return this.data[this.top];
	}
}
