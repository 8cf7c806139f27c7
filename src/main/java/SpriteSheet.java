/*
 * Loads a palette-indexed sprite sheet from a binary stream and builds MIDP Images from its
 * frames. load reads a flag word and lets readPalette read the header, the 4-bit-per-channel
 * palettes and the packed pixel bytes; load then reads the frame sizes and per-frame offsets.
 * prepare must run before drawing: it sizes the per-palette image tables and either decodes every
 * frame at once or sets up a ring of cache slots. drawFrame decodes a frame when its image is
 * missing or was built at another effect level, then draws it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**	精灵帧类
 */
public final class SpriteSheet
{
	/*********************************** 全局变量定义 ***********************************/
	// 整个精灵帧文件数据
	byte[] pixelData;		// 压缩的像素数据
	/**
	 * Byte position in pixelData where each frame starts, built in load as a running sum of the
	 * frame lengths.
	 */
	int[] rowOffsets;		// 每帧数据的起始偏移
	
	int frameCount;
	/**
	 * Two bytes per frame, width then height, each read as 0 to 255. Only used when
	 * FLAG_FIXED_FRAME_SIZE is clear.
	 */
	byte[] frameSizes;

	/**
	 * Header flag bits. In fixed mode all frames share one size, start 256 bytes apart and store
	 * one raw palette byte per pixel. The short flag makes each frame length 16-bit, and the
	 * more-frames flag means a frame count and size table follow the pixel data.
	 */
	final static int FLAG_FIXED_FRAME_SIZE = 0x400;
	final static int FLAG_SHORT_FRAME_SIZE = 0x200000;
	final static int FLAG_MORE_FRAMES = 0x80000;
	
	public final void load( String path ) 
	{
		try
		{
			DataInputStream dis = new DataInputStream( SpriteSheet.class.getResourceAsStream( path ) );
			
			load( dis );
	
			dis.close();
		}
		catch ( Exception e )
		{
		}
	}
	
	public final void load( DataInputStream dis ) {
		try 
		{
			// Stream order matters: the flags, then the block that readPalette reads (header,
			// palettes, pixel bytes), then the optional size table, then one length per frame.
			flags = dis.readInt();
		
			// 读取并缓存调色板
			readPalette( dis );

			// 读取每帧画面宽度和高度
			if( ( flags & FLAG_MORE_FRAMES ) != 0 ) 
			{
				frameCount = dis.readUnsignedShort();

				frameSizes = new byte[ frameCount * 2 ];
			
				dis.readFully( frameSizes );
			}
			
			rowOffsets = new int[ frameCount ];
			
			int rowOffset = 0;
				
			for ( int i = 0; i < frameCount; i++ ) 
			{
				// Example: frame lengths 10 and 20 give offsets 0 and 10. In fixed mode offsets
				// step by 256, so frame 3 starts at 768.
				rowOffsets[i] = rowOffset;
							
				if( ( flags & FLAG_FIXED_FRAME_SIZE ) != 0 ) 
				{
					rowOffset += 256;
				} else if ( 0 == ( flags & FLAG_SHORT_FRAME_SIZE ) ) {
					rowOffset += dis.read(); 
				} else {
					rowOffset += dis.readShort(); 
				}
			}
		
			selectPalette(0);
		} catch( Exception e ) {
			e.printStackTrace();
		}
		
		System.gc();
	}

	/** 精灵帧大小 */
	int sheetWidth, sheetHeight;

	/** 现在使用的调色板索引 */
	int currentPalette = -1;

	/** 颜色表 */
	int[][] palettes;

	/** 不用进行压缩解析颜色的数据 */
	int[] paletteCache[][];

	/** 颜色索引移位 */
	int paletteShift;
	int indexMask;
		
	/**	读取调色板
	 */
	private final void readPalette( DataInputStream dis )
	{
		try 
		{
			if( ( flags & FLAG_FIXED_FRAME_SIZE ) != 0 ) 
			{
				sheetWidth = dis.read() & 0xff;
				sheetHeight = dis.read() & 0xff;
				frameCount = dis.readShort() & 0xffff;
			} 
			else 
			{
				// Run-length mode. The low paletteShift bits of each pixel byte pick the color and
				// the high bits hold the run count. With a shift of 4, indexMask is 0x0f, which
				// allows 16 colors and runs of up to 16 pixels.
				paletteShift = dis.read() & 0xff;
				
				indexMask = 0xff >> ( 8 - paletteShift );
			}
			
			// 读取数据
			pixelDataSize = dis.readInt();

			// 读取颜色数目
			palettes = new int[ dis.read() & 0xff ][];

			// 每个颜色表的大小
			int size = dis.read() & 0xff;

			int count = palettes.length;
			
			// 初始化
			for ( int i = 0; i < count; ++i )
			{
				palettes[i] = new int[size];

				for ( int j = 0; j < size; j++ )
				{
					// Each entry is 16-bit ARGB with 4 bits per channel. Multiplying a nibble by
					// 0x11 widens it to 8 bits, so 0xF0F0 becomes 0xFF00FF00.
					int val = dis.readUnsignedShort();
					
					// ARGB
					palettes[i][j] = ( ( val & 0xf000 ) >>> 12 ) * 0x11000000 & 0xff000000
							| ( ( val & 0x0f00 ) >>> 8 ) * 0x110000 & 0xff0000
							| ( ( val & 0x00f0 ) >>> 4 ) * 0x1100 & 0x00ff00
							| ( ( val & 0x000f ) >>> 0 ) * 0x11 & 0x0000ff;
					
					 // Opaque magenta loses its alpha, so that color draws as fully transparent.
					 if ( palettes[i][j] == 0xffff00ff ) palettes[i][j] = 0x00ff00ff;
				}
			}
			paletteCache = new int[count][][];

			// 创建压缩数据
			pixelData = new byte[pixelDataSize];

			dis.readFully( pixelData );
		} 
		catch( Exception e ) 
		{}

		// 急速垃圾回收
		System.gc();
	}

	/**	选择调色板
	 *	@param palette 调色板序号
	 */
	public final boolean selectPalette( int palette )
	{
		// 效果相同，不用设置
		if ( currentPalette == palette || palette >= palettes.length )
		{
			return false;
		}

		// 设置调色板
		currentPalette = palette;

		// 需要更新调色板压缩缓存
		if ( null == paletteCache[palette] )
		{
			paletteCache[palette] = new int[palettes[palette].length][];

			for ( int i = 0; i < paletteCache[palette].length; i++ )
			{
				// For each color, one copy per possible count value, (0xff >> paletteShift) + 1 in
				// all. A shift of 4 gives 16 copies.
				paletteCache[palette][i] = new int[( 0xff >> paletteShift ) + 1];

				for ( int j = 0; j <= 0xff >> paletteShift; j++ )
					paletteCache[palette][i][j] = palettes[palette][i];
			}
		}

		return true;
	}

	/**	释放全部数据
	 */
	public final void release()
	{
		// After release, load must run again before selectPalette, prepare or drawFrame, because
		// they read the arrays cleared here.
		pixelData = null;
		rowOffsets = null;
		palettes = null;
		currentPalette = -1;
		frameKeys = null;
		paletteCache = null;
		clearImages();

		frameSizes = null;
	}
	
	/** 颜色数据缓存开关 */
	boolean cacheEnabled = false;

	/**	准备预载入
	 *	@param imgPalette 调色板编号
	 *	@param cacheCount 缓存帧数
	 */
	public final void prepare( int imgPalette, int cacheCount )
	{
		// 图片清空重载
		if ( frameImages == null )
		{
			// One image slot per palette and frame, indexed as frame + palette * frameCount. With
			// 3 palettes and 10 frames, frame 4 of palette 2 uses slot 24.
			frameImages = new Image[ palettes.length * frameCount ];
			if ( cacheEnabled )
			{
				frameCache = new int[ palettes.length * frameCount ][];
			}
		}
		// 每帧图片对应的效果等级
		if ( frameKeys == null )
		{
			frameKeys = new int[ palettes.length * frameCount ];
		}

		// 重设调色板后重新选择
		currentPalette = -1;
		// Resetting currentPalette first makes selectPalette apply even when imgPalette is already
		// selected.
		selectPalette( imgPalette );

		// 动画数据预解析
		if ( 0 == cacheCount )
		{
			// A cacheCount of 0 decodes every frame of imgPalette now, at effect level 0.
			// Zero-sized frames get no image.
			for ( int i = 0; i < frameCount; i++ )
			{
				setFrame( i );

				if ( ( frameWidth <= 0 ) || ( frameHeight <= 0 ) )
				{
					continue;
				}

				decodeFrame( i, frameWidth * frameHeight );

				int index = i + imgPalette * frameCount;

				// 转化透明色
				for ( int j = 0; j < pixelBuffer.length; j++ )
				{
					// The shared buffer is 2048 long whatever the frame size, so this pass can
					// also touch entries past this frame's pixels.
					if ( ( pixelBuffer[j] & 0x00ffffff ) == 0x00ff00ff )
					{
						pixelBuffer[j] = 0x00000000;
					}
				}

				// 载入图片
				frameImages[index] = Image.createRGBImage ( pixelBuffer, frameWidth, frameHeight, true );

				// 缓存像素数据
				if ( cacheEnabled )
				{
					frameCache[index] = new int[pixelBuffer.length];
					// A copy is needed because pixelBuffer may be the static shared buffer, which
					// the next decode overwrites.
					System.arraycopy ( pixelBuffer, 0, frameCache[index], 0, pixelBuffer.length );
				}
			}
		}
		// 缓存帧数限制内存
		else
		{
			// Otherwise images are built lazily in drawFrame, and cacheCount slots record which
			// frames were built.
			cacheSize = cacheCount;
			cacheSlots = new int[cacheCount];
		}
	}

	/**	清空已缓存的图片
	 */
	public final void clearImages()
	{
		// 清除缓存图片
		if ( null != frameImages )
		{
			for ( int i = 0; i < frameImages.length; i++ )
			{
				frameImages[i] = null;
			}

			frameImages = null;
		}

		cacheSlots = null;
	}

	/**	设置显示画面帧序号
	 * 	@param index 索引
	 */
	public final void setFrame ( final int index )
	{
		if ( ( flags & FLAG_FIXED_FRAME_SIZE ) != 0 ) 
		{
			frameWidth = sheetWidth;
			frameHeight = sheetHeight;
			return;
		}
	
		// 取出帧宽度和高度
		int o = index * 2;
		
		frameWidth = frameSizes[ o ] & 0xFF;
		frameHeight = frameSizes[ o + 1 ] & 0xFF;
	}
		
	/** 每帧图片对应的效果等级 */
	int[] frameKeys;

	/** 已解析动画图片 */
	Image[] frameImages;

	/** 有色数据解析的缓存 */
	int[][] frameCache;

	/** 缓存区个数 */
	int cacheSize;

	/** 缓存槽：高16位为帧索引，次8位为使用计数 */
	int[] cacheSlots;
	int cacheIndex;

	/** 像素数据数组 */
	int[] pixelBuffer;

	/** 数据解析缓冲 */
	final static int kMaxRle8DecodeBuffer = 2048;
	/**
	 * Static, so every SpriteSheet decodes frames of up to 2048 pixels into this same array. Its
	 * contents are valid only until the next such decode.
	 */
	static int[] sharedBuffer = new int[kMaxRle8DecodeBuffer];

	int flags;
	int frameWidth;
	int frameHeight;

	int pixelDataSize;
	
	/**	解析指定动画帧的像素
	 *	@param frameIndex 动画帧索引
	 *	@param len 解析后的像素数 
	 */	
	private final void decodeFrame( int frameIndex, int len )
	{
		decodeFrame ( frameIndex, len, 0 );
	}
	
	private final void decodeFrame( int frameIndex, int len, int effectLevel )
	{		
		// 输出像素位置
		int col = 0;

		// 解析像素
		if ( len > kMaxRle8DecodeBuffer )
		{
			pixelBuffer = new int[len];
		}
		else
		{
			pixelBuffer = sharedBuffer;
		}		
		
		final int[] palette = palettes[currentPalette];

		int rowOffset = rowOffsets[frameIndex];
	
		while ( col < len )
		{
			// 无压缩的直接进行颜色数据复制
			if ( ( flags & FLAG_FIXED_FRAME_SIZE ) != 0 ) 
			{
				pixelBuffer[col++] = palette[( pixelData[rowOffset++] & 0xff )];
				
				continue;
			}
			
			// 计算连续的相同像素个数
			int count = ( ( pixelData[rowOffset] & 0xff ) ) >> paletteShift;

			// 无重复采用直接复制效率最高
			if( count == 0 ) 
			{
				// A count of 0 means one pixel. Effect levels index the eight-entry alphaOffsets,
				// so effectLevel must stay within 0 to 7. All-zero pixels stay zero.
				if( effectLevel != 0 ) {
					int n = palette[ ( pixelData[ rowOffset++ ] & indexMask ) ];		
					
					// 按效果等级叠加 alpha 增量
					int[] alphaOffsets = { 0, 419430400, 838860800, 1275068416, 1694498816, 2130706432, -1744830464, -1325400064 };

					if ( n != 0 )
					{
						n += alphaOffsets[ effectLevel ];
					}

					// 存入像素
					pixelBuffer[col++] = n;					
				}
				else {
					
					if( shadowOffsets != null ) {
						
						// The index expression advances col before the right side is evaluated, so
						// col - 1 is the pixel being written. Opaque white takes the shadowOffsets
						// entry for that position.
						int color = palette[ ( pixelData[ rowOffset++ ] & indexMask ) ];
						
						// 存入像素
						pixelBuffer[col++] = color == 0xFFFFFFFF ? shadowOffsets[ ( col - 1 ) % shadowOffsets.length ] : color;
					}
					else {
						// 产生非重复色彩
						pixelBuffer[col++] = palette[ ( pixelData[ rowOffset++ ] & indexMask ) ];
					}
				}
				
				continue;
			}

			// 已经存在的颜色
			int n = palette[ ( pixelData[ rowOffset++ ] & indexMask ) ];
			
			if( effectLevel != 0 ) {
				
				// 按效果等级叠加 alpha 增量
				int[] alphaOffsets = { 0, 419430400, 838860800, 1275068416, 1694498816, 2130706432, -1744830464, -1325400064 };

				if ( n != 0 )
				{
					n += alphaOffsets[ effectLevel ];
				}
			}

			// 计算重复次数
			int times = count + 1;

			// The same byte gives both the run and the color. With a shift of 4, byte 0x35 has
			// count 3 and index 5, so color 5 is written 4 times.
			for ( int turn = 0; turn < times; ++turn )
			{	
				if( shadowOffsets != null ) {						
					// 存入像素
					pixelBuffer[col++] = n == 0xFFFFFFFF ? shadowOffsets[ ( col - 1 ) % shadowOffsets.length ] : n;
				}
				else {
					// 产生非重复色彩
					pixelBuffer[col++] = n;
				}
			}					
		}
	}

	/** 影子坐标偏移数组 */
	int[] shadowOffsets;
	
	/**
	 * Fills shadowOffsets with 14 rows of 14 equal values, offset minus k * width. k rises with
	 * the row and then falls once the row passes height * 7. With height 1, rows 0 to 13 use k = 0
	 * to 7, then 6 down to 1.
	 */
	public final void prepareFilled( int offset, int width, int height ) {
		// 取得中点位置
		int widthHalf =  height * 14 >> 1, r = 0;
		
		shadowOffsets = new int[ 14 * 14 ];
		
		for ( int j = 0; j < 14; ++j ) {
			for ( int i = 0; i < 14; ++i ) {	
				shadowOffsets[ j * 14 + i ] = offset - ( ( j > widthHalf ) ? ( 14 - j ) : j ) * width;
			}
		}
	}
	
	/**	绘制精灵
	 *	@param g 绘制器
	 *	@param index 动画帧索引
	 *	@param sx  横坐标
	 *	@param sy  纵坐标
	 *	@param iTransform 图片翻转位图
	 */
	public final void draw( Graphics g, int index, int sx, int sy, int iTransform )
	{
		drawFrame( g, index, sx, sy, iTransform, 0 );
	}

	/** 绘制时进行效果处理 */
	public final void drawFrame( Graphics g, int index, int sx, int sy, int iTransform, int effectLevel )
	{
		// prepare must have run first, because the image and key tables are read below. Without a
		// selected palette nothing is drawn.
		if ( ( index >= frameCount ) || ( currentPalette < 0 ) )
		{ 
			return;
		}

		// 设置索引帧的宽和高
		setFrame( index );

		// 空帧不用绘画
		if ( ( frameWidth <= 0 ) || ( frameHeight <= 0 ) )
		{
			return;
		}

		// 标记索引
		int frameIndex = index + frameCount * currentPalette;

		// 尚未载入图片
		if ( ( null == frameImages[ frameIndex ] ) || frameKeys[frameIndex] != effectLevel )
		{
			// 限制内存
			if ( null != cacheSlots )
			{
				// 清空多余缓存
				if ( cacheSlots[ cacheIndex ] >= 0 )
				{
					// The slot's upper 16 bits name the image slot that is dropped to make room.
					frameImages[ cacheSlots[ cacheIndex ] >> 0x0010] = null;
				}

				// Stores the new index with a use count of 1 in bits 8 to 15, then advances the
				// ring. With cacheSize 3, the fourth new image evicts the first.
				cacheSlots[ cacheIndex ] = ( frameIndex << 0x0010 );
				cacheSlots[ cacheIndex ] += 0x0100;

				cacheIndex = ( cacheIndex + 1 ) % cacheSize;
				decodeFrame ( frameIndex % frameCount, frameWidth * frameHeight, effectLevel );
				// 标记精灵帧
				frameKeys[frameIndex] = effectLevel;
				

				// 载入图片
				try
				{
					frameImages[frameIndex] = Image.createRGBImage ( pixelBuffer, frameWidth, frameHeight, true );
				}
				catch ( Exception e )
				{
				}

				// 缓存图片
				if ( cacheEnabled )
				{
					frameCache[frameIndex] = pixelBuffer;
				}
			}
			// 有缓存内容
			else
			{
				// 缓存不存在
				if ( frameKeys[frameIndex] != effectLevel )
				{
					// Without a slot ring, a frame is rebuilt here only when its recorded effect
					// level differs from the requested one.
					decodeFrame( frameIndex % frameCount, frameWidth * frameHeight, effectLevel );
					
					// 标记精灵帧
					frameKeys[frameIndex] = effectLevel;

					// 载入图片
					try
					{
						frameImages[frameIndex] = Image.createRGBImage ( pixelBuffer, frameWidth, frameHeight, true );
					}
					catch ( Exception e )
					{
					}
				}
				// 缓存存在
				else
				{
					countCacheUse ( frameIndex );				
				}
			}
		}

		g.drawRegion ( frameImages[frameIndex], 0, 0, frameWidth, frameHeight, iTransform, sx, sy, Graphics.LEFT | Graphics.TOP );

		// Dropping the reference lets a private array for a frame over 2048 pixels be collected.
		// The static shared buffer stays.
		pixelBuffer = null;
		
	}

	/**	更新缓存使用计数
	 *	@param dstFrame 动画帧
	 */
	public final void countCacheUse ( int dstFrame )
	{
		for ( int i = 0; i < cacheSize; i++ )
		{
			// 找到已缓存记录
			if ( ( null != cacheSlots ) && ( ( cacheSlots[i] >> 0x0010 ) == dstFrame ) )
			{
				// 计数已满，重置
				if ( ( 0xff00 == ( cacheSlots[i] & 0x0000ff00 ) ) )
				{
					// Only the first slot holding dstFrame is updated. Its count normally rises by
					// one, as in 0x00050100 to 0x00050200. A full count restarts at 1 with the low
					// byte set, as in 0x0005ff00 to 0x00050101.
					cacheSlots[i] = ( cacheSlots[i] & 0xffff0000 ) + 0x00000101;

					return;
				}

				cacheSlots[i] += 0x0100;

				return;
			}
		}
	}
}
