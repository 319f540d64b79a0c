/*
 * Loads sprite sets from a packed resource into MIDP Images, and can also assemble a paletted PNG
 * in memory. The constructor reads the resource in one sequential pass: palette sets, palettes,
 * per-image descriptors, per-group sizes, then each group's pixel block. A group's block is read
 * once when some wanted image uses it and skipped otherwise. paletteImage or transformImage then
 * turns each wanted image into an Image, rotating, mirroring and optionally doubling its pixels.
 * encodePng works separately, writing a PNG with stored Deflate blocks into the static pngData
 * buffer through writeInt32, writeBlockHeader and crc32, which share pos, chunkStart and the block
 * counters.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PngImageCodec
{
	/**
	 * Set to 1 before pixel data is read, increased once per built image while showProgress is on,
	 * and set back to 0 when the constructor ends, whether loading succeeded or failed.
	 */
	static public int progressCount = 0;
	static public boolean showProgress = false;

	static public int sink = 0;
	/**
	 * Ranges 0 to 100 and is computed as 100 times the images built so far divided by all
	 * descriptors; for example 3 of 8 gives 37.
	 */
	static public int percent = 0;

	/**
	 * One slot per image descriptor; slots for images not wanted stay null, and the whole array
	 * becomes null if any step of loading throws.
	 */
	public Image[] images = null;

	/**
	 * A repaint happens only once more than this many images have been built since the previous
	 * repaint; zero or less turns off repaints during the loop.
	 */
	static public int progressStep = 0;
	public boolean doubleSize = false; // true, wczytywanie w 2x

//--------------------------------------------------------------------------------------------------
	public static int[] crcTable;
	public static int pos;									// pozycja zapisu w pngData[]
	public static int chunkStart;							// poczatek biezacego bloku PNG (dla CRC)
	public static int totalLength;							// dlugosc danych obrazka wynikowego
	/**
	 * Allocated by encodePng at exactly totalLength bytes and dropped once the Image exists; pos
	 * and chunkStart index into it, so one encodePng call must finish before another starts.
	 */
	public static byte[] pngData;							// dane obrazka
//--------------------------------------------------------------------------------------------------

// poczatek pliku PNG, wysokosc i szerokosc wypelniane przez encodePng
	static public byte[] pngHeader =
	{
		(byte)137,80,78,71,13,10,26,10,						// naglowek pliku
		0,0,0,13,												// dlugosc bloku IHDR
		73,72,68,82,0,0,0,0,0,0,0,0,8,3,0,0,0 };				// IHDR, szerokosc, wysokosc, 8 bit, typ: palety, kompresja: Deflate, filter: Adaptive, bez interlacing

// koniec pliku PNG
	static public byte[] pngTrailer =
		{ 0,0,0,0,73,69,78,68,(byte)174,66,96,(byte)130 };		// dlugosc, IEND, pusta zawartosc, CRC

// naglowek niekonczacego bloku Deflate (stored), dlugosc wypelniana
	static public byte[] fullBlockHeader =
		{ 0,0,0,0,0 };											// typ bloku, dlugosc bloku, negacja dlugosci

// naglowek ostatniego bloku Deflate (stored), dlugosc wypelniana
	static public byte[] finalBlockHeader =
		{ 1,0,0,0,0 };											// typ bloku, dlugosc bloku, negacja dlugosci

//--------------------------------------------------------------------------------------------------
	static public int fullBlockCount = 0;							// ile pelnych blokow Deflate
	/**
	 * Zero means the whole image fits one final block written up front; otherwise it starts at 1
	 * and counts full headers, and once it passes fullBlockCount writeBlockHeader emits the final
	 * header instead.
	 */
	static public int blockIndex = 0;							// licznik kolejnych blokow
//--------------------------------------------------------------------------------------------------

// tablica CRC-32
	static
	{
		// Reflected CRC-32 table: each byte value is shifted eight times, xoring in the polynomial
		// whenever a 1 bit falls out.
		crcTable=new int[256];
		for (int n = 0; n < 256; n++)
		{
			int cur = n;
			int k = 8;
			while (--k >= 0)
				if ((cur&1) != 0)
					cur=0xedb88320^(cur>>>1);
				else
					cur >>>= 1;
			crcTable[n]=cur;
		}
	}

	public PngImageCodec()
	{
	}

	/**
	 * idxPal picks which palette set maps layers to palettes, wanted filters images by descriptor
	 * index (null means all), and doubling makes every pixel a 2x2 block.
	 */
	public PngImageCodec( MIDlet midlet, String resourcePNGName, int idxPal, boolean[] wanted, boolean doubling )
	{
		doubleSize = doubling;

		InputStream is = null;
		DataInputStream stream = null;
		int maxCnt = 0;
		int newProgress = 0;

		// Xor with itself resets both shared counters to zero before a new load.
		sink ^= sink;
		percent ^= percent;

		try
		{
			is = midlet.getClass().getResourceAsStream(resourcePNGName);
			stream = new DataInputStream( is );
			// The first three bytes are skipped unchecked; the fourth is a format version, and
			// version 2 or later adds one byte to each image descriptor.
			stream.readByte();
			stream.readByte();
			stream.readByte();
			byte curVersion = stream.readByte();
			int numPals=stream.readUnsignedByte();
			// A set index at or beyond the count throws, which the catch below turns into images
			// being null.
			if (numPals <= idxPal)
				throw new Exception("Plik nie zawiera podanego w parametrze zestawu palet");
			// znajdujemy najwiekszy nr palety uzywanej w wybranym zestawie
			int palSize=stream.readUnsignedByte();
			// palCur maps a layer number to a palette number; maxCnt tracks the highest palette
			// number referenced, so that palCol gets a slot for each of them.
			short[] palCur=new short[palSize];
			for(int p=0;p<numPals;p++)
			{
				if(p == idxPal)
				{
					for(int z=0;z<palSize;z++)
					{
						palCur[z]=(short)stream.readUnsignedByte();
						if(palCur[z] > maxCnt)
							maxCnt=palCur[z];
					}
				} else stream.skipBytes(palSize);
			}
			// For example a set holding 0, 3, 1 gives maxCnt 4, so palCol has four slots and slot
			// 2 stays null.
			maxCnt++;
			int[][] palCol = new int[maxCnt][];

// pozostale palety
			numPals=stream.readUnsignedByte();
			// Each palette is stored as a count-minus-one byte, that many RGB triples, another
			// count-minus-one byte and that many alpha bytes; palettes the chosen set never names
			// are skipped by reading only their two counts.
			for(int p=0;p<numPals && numPals>0;p++)
			{
				boolean used=false;
// sprawdzamy czy paleta jest w uzyciu
				for(int z=0;z<palSize;z++)
					if(palCur[z]==(short)p)
					{
						used=true;
						break;
					}
				if(used)
				{
					int palCount=stream.readUnsignedByte()+1;
					palCol[p]=new int[palCount];
					for(int a=0;a<palCount;a++)
					{
						int col;
						// Masking after each shift drops the sign bits readByte brings in, so a
						// byte read as -128 still adds 0x80 to its channel.
						col = 0xFF000000;							// Alpha = 0xFF
						col |= (stream.readByte()<<16)&0x00FF0000;	// Red
						col |= (stream.readByte()<<8)&0x0000FF00;	// Green
						col |= (stream.readByte())&0x000000FF;		// Blue
						palCol[p][a]=col;
					}
					// Alphy
					palCount=stream.readUnsignedByte()+1;
					for(int a=0;a<palCount;a++)
						palCol[p][a]&=((stream.readByte()==(byte)0) ? 0x00FFFFFF : 0xFFFFFFFF);
				} else
				{
					stream.skipBytes( (stream.readUnsignedByte()+1)*3 );	// RGB
					stream.skipBytes( stream.readUnsignedByte()+1 );	// Alpha
				}
			}

			// opisy obrazkow
			short imgsCount=(short)stream.readUnsignedByte();
			images = new Image[imgsCount];
			int iCounter=0;
			byte[] imgFlag=new byte[imgsCount];
			short[] imgGrp=new short[imgsCount];
			short[] imgLayer=new short[imgsCount];
			byte[] imgAlpha=null;
			if(curVersion >= 2)
				imgAlpha=new byte[imgsCount];
			for(int e=0;e<imgsCount;e++)
			{
				imgFlag[e]=stream.readByte();
				imgLayer[e]=(short)stream.readUnsignedByte();
				imgGrp[e]=(short)stream.readUnsignedByte();
				if(curVersion >= 2)
					imgAlpha[e]=stream.readByte();
			}

			// Each group stores a 16-bit width, a 16-bit height and a depth code; every image
			// naming the group is built from the same pixel block.
			short grpCnt=(short)stream.readUnsignedByte();
			short[] grpW=new short[grpCnt];
			short[] grpH=new short[grpCnt];
			byte[] grpBit=new byte[grpCnt];
			for(int e=0;e<grpCnt;e++)
			{
				grpW[e]=(short)stream.readUnsignedShort();
				grpH[e]=(short)stream.readUnsignedShort();
				grpBit[e]=stream.readByte();
			}

			// First repaint comes before any pixel data is read, with progressCount at 1.
			if( showProgress )
			{
				progressCount=1;
				Yamakasi.instance.mainCanvas.repaint();
				Yamakasi.instance.mainCanvas.serviceRepaints();
			}

// Wczytywanie grafiki
			for(int grp=0;grp<grpCnt;grp++)
			{
				// Depth code 0 means one palette index per pixel, 1 means 3-byte RGB and any other
				// value means a 4-byte ARGB int.
				int bytesPerPixel=( grpBit[grp]==(short)0 ? 1 :
								( grpBit[grp]==(short)1 ? 3 : 4 ) );
				// Size of the group's block in the stream, for example 16 by 8 at 3 bytes is 384;
				// this is the count skipped when no wanted image uses the group.
				int memSize=bytesPerPixel * grpW[grp] * grpH[grp];
				boolean memReady = false;
				byte[] grpBuffer = null;
				int[] grpBufferInt = null;

				// The block is read on the first wanted image of the group and reused for the
				// rest; because the stream is sequential, groups must be read or skipped strictly
				// in order.
				for( int i = 0; i < imgsCount; i ++ )
					if( (wanted==null || wanted[i]) && imgGrp[i] == (short)grp )
					{
						if( memReady==false )
						{
							switch( bytesPerPixel )
							{
								case 1: // 8 bpp, palette
									grpBuffer = new byte[memSize];
									stream.readFully(grpBuffer);
									break;
								// Each RGB triple becomes an opaque ARGB int, so that 3- and
								// 4-byte groups share one builder.
								case 3: // 24 bpp, nie obslugiwane, konwertuj na 32 bpp
									grpBufferInt = new int[grpW[grp]*grpH[grp]];
									byte[] grpRGBBuffer=new byte[memSize];

									stream.readFully(grpRGBBuffer);

// 3 bajty na 1 kolor
									int pos=0;
									for(int cntCol=0;cntCol<grpBufferInt.length;cntCol++)
									{
										grpBufferInt[cntCol]=0xFF<<24;
										grpBufferInt[cntCol]|=((grpRGBBuffer[pos++]&0x000000FF)<<16)&0x00FF0000;
										grpBufferInt[cntCol]|=((grpRGBBuffer[pos++]&0x000000FF)<<8)&0x0000FF00;
										grpBufferInt[cntCol]|=(grpRGBBuffer[pos++]&0x000000FF)&0x000000FF;
									}
									grpRGBBuffer=null;
									break;
								// readInt reads big-endian, so each pixel is taken as stored ARGB.
								case 4:
									grpBufferInt = new int[grpW[grp]*grpH[grp]];
// 4 bajty na 1 kolor
									for(int cntCol=0;cntCol<grpBufferInt.length;cntCol++)
										grpBufferInt[cntCol]=stream.readInt();
									break;
							}
							memReady=true;
						}
// konwertuj
						if( showProgress )
						{
							progressCount++;

							// Only built images are counted but the divisor is every descriptor,
							// so with a wanted filter the value can end below 100.
							percent=100*(++iCounter)/imgsCount;
							// With progressStep 4 and newProgress 0, the first repaint is at the
							// 5th image, after which newProgress is 5 and the next repaint is at
							// the 10th.
							if( progressStep > 0 && iCounter > newProgress+progressStep )
							{
								newProgress=iCounter;
								Yamakasi.instance.mainCanvas.repaint();
								Yamakasi.instance.mainCanvas.serviceRepaints();
							}
						}

						switch( bytesPerPixel )
						{
							case 1: // 8 bpp, palette
								// The palette comes from the image's layer, through palCur, to
								// palCol.
								images[i]=paletteImage( grpW[grp], grpH[grp], imgFlag[i], grpBuffer, palCol[palCur[imgLayer[i]]], doubleSize);
								break;
							case 3: // 24 bpp, nie obslugiwane, konwertuj na 32 bpp
							case 4:
								// The depth code is passed on, and transformImage keeps alpha only
								// when it equals 2, so 3-byte groups always come out opaque.
								images[i]=transformImage( grpW[grp], grpH[grp], grpBit[grp], imgFlag[i], grpBufferInt, doubleSize);
								break;
							default:
								break;
						}
					}

				// Skipping an unused group keeps the stream positioned at the next group's block.
				if( memReady==false )
					stream.skipBytes(memSize);
			}

//zamykamy strumien
			stream.close();
			stream = null;
			is = null;
		}
		catch (Exception e)
		{
			// Any failure discards every image built so far; both streams are closed and errors
			// from closing are ignored.
			images = null;
			if ( is != null )
				try { is.close(); }
				catch (Exception e1) {}
			if ( stream != null )
				try { stream.close(); }
				catch (Exception e2) {}
		}

		// Runs after both the normal and the failure path.
		progressCount=0;
	}

	/**
	 * Packs the first three bytes of each entry side by side, so n entries give 3n bytes; an entry
	 * shorter than three throws.
	 */
	public static byte[] toRgbBytes( byte[][] rgb )
	{
		byte[] newRgb = new byte[rgb.length*3];
		for(int e=0;e<rgb.length;e++)
		{
			newRgb[e*3	]=rgb[e][0];
			newRgb[e*3+1]=rgb[e][1];
			newRgb[e*3+2]=rgb[e][2];
		}

		return newRgb;
	}

//--------------------------------------------------------------------------------------------------
	private static Image paletteImage( int w, int h, byte direction, byte[] bitmap, int[] palette,
								boolean doubleSize )
	{
		// The low two bits of direction choose the quarter turn (0 none, 1 clockwise, 2 half, 3
		// counter-clockwise) and the value 4 adds a mirror; an index past the palette's end gives
		// 0, a transparent pixel.
		if( doubleSize)
		{
			// Four output pixels per source pixel; the result is 2w by 2h, or 2h by 2w for odd
			// turns.
			int[] rgb = new int[w*h*4];
			int posb=0;											// pozycja w bitmap[]
			int doubledH=h<<1;
			int doubledW=w<<1;

			switch( direction&0x3 )
			{
			case 0:
				for(int y=0;y<h;y++)
				{
					// u indexes a grid of width w with every other row, and u<<1 is the top-left
					// of the 2x2 block; with w=3, y=1, x=0, u is 6 and rgb[12] is row 2, column 0
					// of the 6-wide output.
					int u= (direction & 4)==0 ? (y<<1)*w : ((y<<1)+1)*w-1;	// poczatek lub koniec, zalezy czy jest flip
					for (int x=0;x<w;x++, u += (direction&4)==0 ? 1 : -1, posb++)
					{
						if( (bitmap[posb] & 0xFF) < palette.length)
						{
							rgb[u<<1]      =palette[bitmap[posb]&0xFF];
							rgb[(u<<1)+1]  =palette[bitmap[posb]&0xFF];
							rgb[(u<<1)+doubledW] =palette[bitmap[posb]&0xFF];
							rgb[(u<<1)+doubledW+1]=palette[bitmap[posb]&0xFF];
						} else
						{
							rgb[u<<1]      =0;
							rgb[(u<<1)+1]  =0;
							rgb[(u<<1)+doubledW] =0;
							rgb[(u<<1)+doubledW+1]=0;
						}
					}
				}
				break;
			case 1:
				// Source row x becomes an output column; u steps by doubledH, so u<<1 moves down
				// two rows of the 2h-wide output.
				for(int x=0;x<h;x++)
				{
					int u= (direction&4)==0 ? h-x-1 : x;
					for(int y=0;y<w;y++,u+=doubledH,posb++)
					{
						if((bitmap[posb]&0xFF)<palette.length)
						{
							rgb[u<<1]=palette[bitmap[posb]&0xFF];
							rgb[(u<<1)+1]=palette[bitmap[posb]&0xFF];
							rgb[(u<<1)+doubledH]=palette[bitmap[posb]&0xFF];
							rgb[(u<<1)+doubledH+1]=palette[bitmap[posb]&0xFF];
						} else
						{
							rgb[u<<1]=0;
							rgb[(u<<1)+1]=0;
							rgb[(u<<1)+doubledH]=0;
							rgb[(u<<1)+doubledH+1]=0;
						}
					}
				}
				break;
			case 2:
				for(int y=h;y>0;y--)
				{
					// The start is the top-left of the last block in the bottom row pair; with
					// w=3, h=2, y=2, it is 3*6-2 = 16, row 2, column 4.
					int u= (direction&4)==0 ? ((y<<1)-1)*doubledW-2 : ((y<<1)-2)*doubledW;
					for(int x=0;x<w;u+=((direction&4)==0) ? -2 : 2,x++, posb++)
					{
						if((bitmap[posb]&0xFF) < palette.length)
						{
							rgb[u]=palette[bitmap[posb]&0xFF];
							rgb[u+1]=palette[bitmap[posb]&0xFF];
							rgb[u+doubledW]=palette[bitmap[posb]&0xFF];
							rgb[u+doubledW+1]=palette[bitmap[posb]&0xFF];
						} else
						{
							rgb[u]=0;
							rgb[u+1]=0;
							rgb[u+doubledW]=0;
							rgb[u+doubledW+1]=0;
						}
					}
				}
				break;
			case 3:
				for(int y=h;y>0;y--)
				{
					// The start lies in the last output row pair; each step of h<<2 moves up two
					// rows of the 2h-wide output, and u-doubledH reaches the row above.
					int u= (direction&4)==0 ? (doubledW*doubledH)-2*y : (doubledW*doubledH)-((h-y)<<1)-2;
					for(int x=0;x<w;u-=h<<2,x++, posb++)
					{
						if((bitmap[posb]&0xFF)<palette.length)
						{
							rgb[u]=palette[bitmap[posb]&0xFF];
							rgb[u+1]=palette[bitmap[posb]&0xFF];
							rgb[u-doubledH]=palette[bitmap[posb]&0xFF];
							rgb[u-doubledH+1]=palette[bitmap[posb]&0xFF];
						} else
						{
							rgb[u]=0;
							rgb[u+1]=0;
							rgb[u-doubledH]=0;
							rgb[u-doubledH+1]=0;
						}
					}
				}
				break;
			default:
				break;
			}

			// Odd turns swap the output width and height.
			if((direction&1)==0)
				return Image.createRGBImage(rgb, doubledW, doubledH, true);
			else
				return Image.createRGBImage(rgb, doubledH, doubledW, true);
		}

		int[] rgb=new int[w*h];
		int posb=0;										// pozycja w bitmap[]

		switch(direction&0x3)
		{
		case 0:
			for (int y=0;y<h;y++)
			{
				// Turn 0 copies rows in order, or writes each row backwards when mirrored.
				int u = (direction&4)==0 ? y*w : (y+1)*w-1;					// poczatek lub koniec, zalezy czy jest flip
				for (int x=0;x<w;x++, u += (direction&4)==0 ? 1 : -1, posb++)
				{
					if((bitmap[posb]&0xFF)<palette.length)
						rgb[u]=palette[bitmap[posb]&0xFF];
					else
						rgb[u]=0;
				}
			}
			break;
		case 1:
			for (int y=0;y<h;y++)
			{
				// With w=3 and h=2, row 0 lands on indexes 1, 3, 5 and row 1 on 0, 2, 4 of a
				// 2-wide, 3-tall result, so the first source row becomes the right column.
				int u = (direction&4)==0 ? h-y-1 : y;
				for(int x=0;x<w;u+=h,x++, posb++)
				{
					if((bitmap[posb]&0xFF)<palette.length)
						rgb[u]=palette[bitmap[posb]&0xFF];
					else
						rgb[u]=0;
				}
			}
			break;

		case 2:
			for (int y=h;y>0;y--)
			{
				// Rows are filled from the bottom up, reversed for a half turn, or in order when
				// mirrored, which flips the image vertically.
				int u = (direction&4)==0 ? y*w-1 : (y-1)*w;
				for(int x=0;x<w;u+=(direction&4)==0 ? -1 : 1,x++, posb++)
				{
					if((bitmap[posb]&0xFF)<palette.length)
						rgb[u]=palette[bitmap[posb]&0xFF];
					else
						rgb[u]=0;
				}
			}
			break;

		case 3:
			for (int y=h;y>0;y--)
			{
				// Source row r, pixel x, goes to output row w-1-x, column r, or column h-1-r when
				// mirrored.
				int u = (direction&4)==0 ? (w*h)-y : w*h-(h-y)-1;
				for(int x=0;x<w;u-=h,x++, posb++)
				{
					if((bitmap[posb]&0xFF)<palette.length)
						rgb[u]=palette[bitmap[posb]&0xFF];
					else
						rgb[u]=0;
				}
			}
			break;

		default:
			break;
		}

		if((direction&1)==0)
			return Image.createRGBImage(rgb, w, h, true);
		else
			return Image.createRGBImage(rgb, h, w, true);
	}

	/**
	 * Same layouts as paletteImage, but copies ARGB ints; alpha is processed only when depth is 2,
	 * otherwise every pixel is treated as opaque.
	 */
	private static Image transformImage( int w, int h, byte depth, byte direction, int[] bitmap,
								boolean doubleSize )
	{
		if( doubleSize)
		{
			int[] rgb = new int[w*h*4];
			int posb=0;											// pozycja w bitmap[]
			int doubledH=h<<1;
			int doubledW=w<<1;

			switch( direction&0x3 )
			{
			case 0:
				for(int y=0;y<h;y++)
				{
					int u= (direction & 4)==0 ? (y<<1)*w : ((y<<1)+1)*w-1;	// poczatek lub koniec, zalezy czy jest flip
					for (int x=0;x<w;x++, u += (direction&4)==0 ? 1 : -1)
					{
						rgb[u<<1]      =bitmap[posb];
						rgb[(u<<1)+1]  =bitmap[posb];
						rgb[(u<<1)+doubledW] =bitmap[posb];
						// posb advances on the last of the four writes, not in the loop header as
						// in cases 2 and 3.
						rgb[(u<<1)+doubledW+1]=bitmap[posb++];
					}
				}
				break;
			case 1:
				for(int x=0;x<h;x++)
				{
					int u= (direction&4)==0 ? h-x-1 : x;
					for(int y=0;y<w;y++,u+=doubledH)
					{
						rgb[u<<1]=bitmap[posb];
						rgb[(u<<1)+1]=bitmap[posb];
						rgb[(u<<1)+doubledH]=bitmap[posb];
						rgb[(u<<1)+doubledH+1]=bitmap[posb++];
					}
				}
				break;
			case 2:
				for(int y=h;y>0;y--)
				{
					int u= (direction&4)==0 ? ((y<<1)-1)*doubledW-2 : ((y<<1)-2)*doubledW;
					for(int x=0;x<w;u+=((direction&4)==0) ? -2 : 2,x++, posb++)
					{
						rgb[u]=bitmap[posb];
						rgb[u+1]=bitmap[posb];
						rgb[u+doubledW]=bitmap[posb];
						rgb[u+doubledW+1]=bitmap[posb];
					}
				}
				break;
			case 3:
				for(int y=h;y>0;y--)
				{
					int u= (direction&4)==0 ? (doubledW*doubledH)-2*y : (doubledW*doubledH)-((h-y)<<1)-2;
					for(int x=0;x<w;u-=h<<2,x++, posb++)
					{
						rgb[u]=bitmap[posb];
						rgb[u+1]=bitmap[posb];
						rgb[u-doubledH]=bitmap[posb];
						rgb[u-doubledH+1]=bitmap[posb];
					}
				}
				break;
			default:
				break;
			}

			if((direction&1)==0)
			{
				if(depth==(byte)2)
					return Image.createRGBImage(rgb, doubledW, doubledH, true);
				else	// ==1
					return Image.createRGBImage(rgb, doubledW, doubledH, false);
			} else
			{
				if(depth==2)
					return Image.createRGBImage(rgb, doubledH, doubledW, true);
				else	// ==1
					return Image.createRGBImage(rgb, doubledH, doubledW, false);
			}
		}

		int[] rgb;
		int posb=0;                        // pozycja w bitmap[]


		// With no turn and no mirror the group buffer is passed straight to createRGBImage, with
		// no new array built.
		if((direction&7)==0)
		{
			if(depth==(byte)2)
				return Image.createRGBImage(bitmap, w, h, true);
			else   // == 1
				return Image.createRGBImage(bitmap, w, h, false);
		} else
		{
			rgb=new int[w*h];

			switch(direction&0x3)
			{
			case 0:
				for (int y=0;y<h;y++)
				{
					int u = (y+1)*w-1;          // tu zawsze jest flip, bo (direction&7)!=0
					for (int x=0;x<w;x++, u += (direction&4)==0 ? 1 : -1, posb++)
						rgb[u]=bitmap[posb];
				}
				break;
			case 1:
				for (int y=0;y<h;y++)
				{
					int u = (direction&4)==0 ? h-y-1 : y;
					for(int x=0;x<w;u+=h,x++, posb++)
						rgb[u]=bitmap[posb];
				}
				break;

			case 2:
				for (int y=h;y>0;y--)
				{
					int u = (direction&4)==0 ? y*w-1 : (y-1)*w;
					for(int x=0;x<w;u+=(direction&4)==0 ? -1 : 1,x++, posb++)
						rgb[u]=bitmap[posb];
				}
				break;

			case 3:
				for (int y=h;y>0;y--)
				{
					int u = (direction&4)==0 ? w*h-y : w*h-(h-y)-1;
					for(int x=0;x<w;u-=h,x++, posb++)
						rgb[u]=bitmap[posb];
				}
				break;
			default:
				break;
			}

			if((direction&1)==0)
			{
				if(depth==(byte)2)
					return Image.createRGBImage(rgb, w, h, true);
				else   // == 1
					return Image.createRGBImage(rgb, w, h, false);
			} else
			{
				if(depth==2)
					return Image.createRGBImage(rgb, h, w, true);
				else   // == 1
					return Image.createRGBImage(rgb, h, w, false);
			}
		}
	}

//--------------------------------------------------------------------------------------------------

	static public Image encodePng( int w, int h, byte direction, byte[] pixels, byte[] palette,
									byte[] alpha, boolean hasSemiAlpha, boolean doubleSize )
	{
		// The caller must pass palette as packed RGB triples and pixels as one index byte per
		// pixel; a paletted 8-bit PNG is built with stored Deflate blocks and decoded by the
		// platform.
		int paletteLength=palette.length;

		if( doubleSize)
		{
			// Sizes are doubled first, so every length below counts output bytes.
			w <<= 1;
			h <<= 1;
		}

		int rowsPerBlock=1;												// liczba linii obrazka w pelnym bloku Deflate
		int rawLength;													// dlugosc nieskompresowanych danych obrazka
		int blockRemain;												// dlugosc ostatniego bloku Deflate
		fullBlockCount=0;
		blockIndex=0;
// zaczynamy nadawac wartosci PNG
		if((direction&1)==0)
		{
			// Each row carries a leading filter byte.
			int stride = w+1;											// dlugosc "linii" obrazka
			rawLength=stride*h;											// dlugosc obrazka
			if(rawLength>32768)											// jezeli jest wiecej niz 32768, dzielimy na bloki
			{
				// Rows per block are kept even, so doubled row pairs never straddle a block; with
				// stride 201 and 200 rows, 32768/402 = 81 gives 162 rows, one full block of 32562
				// bytes and a 7638-byte remainder.
				rowsPerBlock=(32768/(stride<<1))<<1;						// liczba linii w bloku (parzysta)
				int blockLength=rowsPerBlock*stride;						// dlugosc pelnego bloku
				fullBlockCount=rawLength/blockLength;						// liczba pelnych blokow
				blockRemain=rawLength%blockLength;						// reszta na ostatni blok
				// Stored-block length is little-endian, followed by its ones' complement.
				fullBlockHeader[1]=(byte)(blockLength&0xFF);					// ustaw dlugosc bloku
				fullBlockHeader[2]=(byte)((blockLength>>>8)&0xFF);			// ustaw dlugosc bloku
				fullBlockHeader[3]=(byte)~fullBlockHeader[1];						// negacja dlugosci
				fullBlockHeader[4]=(byte)~fullBlockHeader[2];
			} else blockRemain=rawLength;
		} else
		{
			int stride = h+1;
			rawLength=w*stride;
			if(rawLength>32768)
			{
				rowsPerBlock=(32768/(stride<<1))<<1;
				int blockLength=rowsPerBlock*stride;						// dlugosc pelnego bloku
				fullBlockCount=rawLength/blockLength;						// liczba pelnych blokow
				blockRemain=rawLength%blockLength;						// reszta na ostatni blok
				fullBlockHeader[1]=(byte)(blockLength&0xFF);					// ustaw dlugosc bloku
				fullBlockHeader[2]=(byte)((blockLength>>>8)&0xFF);			// ustaw dlugosc bloku
				fullBlockHeader[3]=(byte)~fullBlockHeader[1];						// negacja dlugosci
				fullBlockHeader[4]=(byte)~fullBlockHeader[2];
			} else blockRemain=rawLength;
		}

		// The remainder may be zero when the rows divide evenly into full blocks.
		finalBlockHeader[1]=(byte)(blockRemain&0xFF);						// ustaw dlugosc bloku
		finalBlockHeader[2]=(byte)((blockRemain>>>8)&0xFF);					// ustaw dlugosc bloku
		finalBlockHeader[3]=(byte)~finalBlockHeader[1];								// negacja dlugosci
		finalBlockHeader[4]=(byte)~finalBlockHeader[2];

		// The fixed 80 bytes are signature and IHDR with CRC (33), the PLTE length, type and CRC
		// (12), the IDAT length, type, zlib header, final block header, Adler and CRC (23), and
		// the 12-byte trailer.
		totalLength=paletteLength									// paleta
				+rawLength											// dane obrazka
				+80													// naglowek PNG + koniec PNG
				+5*fullBlockCount;										// naglowki blokow Deflate

		boolean hasAlphaPNG=false;						// czy dopisac blok tRNS
		// The ternary takes the whole && chain as its condition: a single alpha entry adds tRNS
		// only if it is not 255, and in every other case hasSemiAlpha decides.
		if (alpha!=null && alpha.length>0 && alpha.length==1 ? alpha[0]!=(byte)255 : hasSemiAlpha)
		{
			totalLength=totalLength+12+alpha.length;		// dlugosc, naglowek, CRC (12) + dane
			hasAlphaPNG=true;
		}

		pngData=new byte[totalLength];
// naglowek pliku i IHDR
		for(int u=0;u<pngHeader.length;u++)
			pngData[u]=pngHeader[u];
// szerokosc i wysokosc PNG
		pos=16;
		// Width and height go at offset 16, after the signature, the IHDR length and the type; odd
		// turns write the swapped pair.
		if((direction&1)==0)
		{
			writeInt32(w);
			writeInt32(h);
		} else
		{
			writeInt32(h);
			writeInt32(w);
		}
		// pos returns to the end of the IHDR data, and the CRC then covers 17 bytes from offset
		// 12, the type plus 13 data bytes.
		pos=pngHeader.length;
//IHDR CRC-32
		writeInt32(crc32(pngData,12,17));
// paleta PNG
		writeInt32(palette.length);									// dlugosc
		// chunkStart marks the type field, since a PNG CRC covers the type and data but not the
		// length.
		chunkStart=pos;
		writeInt32(0x504c5445);										// PLTE
		for (int u=0;u<palette.length;u++)
			pngData[pos++]=palette[u];
// PLTE CRC-32
		writeInt32(crc32(pngData,chunkStart,pos-chunkStart));
//transparency PNG
		if(hasAlphaPNG)
		{
			writeInt32(alpha.length);								// dlugosc
			chunkStart=pos;
			writeInt32(1951551059l);								// tRNS
			for (int u=0;u<alpha.length;u++)
				pngData[pos++]=alpha[u];
			writeInt32(crc32(pngData,chunkStart,pos-chunkStart));
		}
// dlugosc bloku IDAT
		writeInt32(rawLength+6+(fullBlockCount+1)*5);
		// The length written above is rawLength plus 2 zlib header bytes, 4 Adler bytes and 5 per
		// Deflate block header.
		chunkStart=pos;
		writeInt32(0x49444154);										// IDAT
// naglowek zlib
		pngData[pos++]=(byte)0x78;									// CMF
		pngData[pos++]=(byte)0xDA;									// FLG

// gdy jest tylko jeden blok Deflate, od razu jego naglowek
		if(fullBlockCount==0)
		{
			// With one block, its final header goes in now and blockIndex stays 0, which stops the
			// loops from adding headers.
			pngData[pos++]=finalBlockHeader[0];
			pngData[pos++]=finalBlockHeader[1];
			pngData[pos++]=finalBlockHeader[2];
			pngData[pos++]=finalBlockHeader[3];
			pngData[pos++]=finalBlockHeader[4];
		} else blockIndex=1;
// suma kontrolna Adler-32
		int s1=1,s2=0;

		// Adler-32 over the uncompressed stream: s1 starts at 1 and s2 at 0; a zero filter byte
		// leaves s1 as it is but still adds s1 to s2.
		if( doubleSize )
		{
			// Source sizes are recovered from the doubled w and h.
			int srcH=h>>1;
			int srcW=w>>1;
			switch(direction&0x3)
			{
			case 0:
				for (int y=0;y<srcH;y++)
				{
					// Headers go only before even output rows, which rowsPerBlock being even lines
					// up with block boundaries.
					if(blockIndex>0 && (y<<1)%rowsPerBlock==0)
						writeBlockHeader();
					int l=((direction&4)==0) ? y*srcW : (y+1)*srcW-1;
					pngData[pos++]= (byte)(0);							// filtr linii
					s2=(s2+s1)%65521;
					for (int x=0;x<srcW;l+=((direction&4)==0) ? 1 : -1,x++)
					{
						pngData[pos++]=pixels[l];							// poszerz skale na 2-krotna
						s1=(s1+(pixels[l]&0xFF))%65521;
						s2=(s2+s1)%65521;

						pngData[pos++]=pixels[l];
						s1=(s1+(pixels[l]&0xFF))%65521;
						s2=(s2+s1)%65521;
					}

					pngData[pos++]= (byte)(0);							// filtr linii
					s2=(s2+s1)%65521;
					// After the new filter byte, pos-w-1 is the first data byte of the row just
					// written; copying it repeats that row vertically.
					for (int src=pos-w-1,z=0;z<w;z++)					// powtorz poprzednia linie
					{
						byte b=pngData[src++];
						pngData[pos++]=b;
						s1=(s1+(b&0xFF))%65521;
						s2=(s2+s1)%65521;
					}
				}
				break;
			case 1:
				for (int x=srcW;x>0;x--)
				{
					if(blockIndex>0 && ((srcW-x)<<1)%rowsPerBlock==0)
						writeBlockHeader();
					// Clockwise turn: output row k reads source column k from the bottom up, so it
					// starts at (srcH-1)*srcW+k, or at k going down when mirrored.
					int l=((direction&4)==0 ? srcH*srcW : srcW)-x;
					pngData[pos++]= (byte)(0);							// filtr linii
					s2=(s2+s1)%65521;
					for (int y=0;y<srcH;y++,l+=(direction&4)==0 ? -srcW : srcW)
					{
						pngData[pos++]=pixels[l];							// poszerz skale na 2-krotna
						s1=(s1+(pixels[l]&0xFF))%65521;
						s2=(s2+s1)%65521;

						pngData[pos++]=pixels[l];
						s1=(s1+(pixels[l]&0xFF))%65521;
						s2=(s2+s1)%65521;
					}

					pngData[pos++]= (byte)(0);							// filtr linii
					s2=(s2+s1)%65521;
					for (int src=pos-h-1,z=0;z<h;z++)					// powtorz poprzednia linie
					{
						byte b=pngData[src++];
						pngData[pos++]=b;
						s1=(s1+(b&0xFF))%65521;
						s2=(s2+s1)%65521;
					}
				}
				break;
			case 2:
				for (int y=srcH;y>0;y--)
				{
					if(blockIndex>0 && ((srcH-y)<<1)%rowsPerBlock==0)
						writeBlockHeader();
					int l=((direction&4)==0) ? y*srcW-1 : (y-1)*srcW;
					pngData[pos++]= (byte)(0);							// filtr linii
					s2=(s2+s1)%65521;
					for (int x=0;x<srcW;x++,l+=((direction&4)==0) ? -1 : 1)
					{
						pngData[pos++]=pixels[l];							// poszerz skale na 2-krotna
						s1=(s1+(pixels[l]&0xFF))%65521;
						s2=(s2+s1)%65521;

						pngData[pos++]=pixels[l];
						s1=(s1+(pixels[l]&0xFF))%65521;
						s2=(s2+s1)%65521;
					}

					pngData[pos++]= (byte)(0);							// filtr linii
					s2=(s2+s1)%65521;
					for (int src=pos-w-1,z=0;z<w;z++)					// powtorz poprzednia linie
					{
						byte b=pngData[src++];
						pngData[pos++]=b;
						s1=(s1+(b&0xFF))%65521;
						s2=(s2+s1)%65521;
					}
				}
				break;
			case 3:
				for (int x=srcW;x>0;x--)
				{
					if(blockIndex>0 && ((srcW-x)<<1)%rowsPerBlock==0)
						writeBlockHeader();
					// Counter-clockwise turn: the first output row reads the last source column
					// from the top, or from the bottom when mirrored.
					int l=((direction&4)==0 ? x : srcW*(srcH-1)+x)-1;
					pngData[pos++]= (byte)(0);							// filtr linii
					s2=(s2+s1)%65521;
					for (int y=0;y<srcH;y++,l+=(direction&4)==0 ? srcW : -srcW)
					{
						pngData[pos++]=pixels[l];							// poszerz skale na 2-krotna
						s1=(s1+(pixels[l]&0xFF))%65521;
						s2=(s2+s1)%65521;

						pngData[pos++]=pixels[l];
						s1=(s1+(pixels[l]&0xFF))%65521;
						s2=(s2+s1)%65521;
					}

					pngData[pos++]= (byte)(0);							// filtr linii
					s2=(s2+s1)%65521;
					for (int src=pos-h-1,z=0;z<h;z++)					// powtorz poprzednia linie
					{
						byte b=pngData[src++];
						pngData[pos++]=b;
						s1=(s1+(b&0xFF))%65521;
						s2=(s2+s1)%65521;
					}
				}
				break;
			default:
				break;
			}
		} else
		{
			switch(direction&0x3)
			{
			case 0:
				for (int y=0;y<h;y++)
				{
					// y counts output rows, so a header is due every rowsPerBlock rows.
					if(blockIndex>0 && y%rowsPerBlock==0)
						writeBlockHeader();
					int l=((direction&4)==0) ? y*w : (y+1)*w-1;
					pngData[pos++]= (byte)(0);							// filtr linii
					s2=(s2+s1)%65521;
					for (int x=0;x<w;l+=((direction&4)==0) ? 1 : -1,x++)
					{
						pngData[pos++]=pixels[l];
						s1=(s1+(pixels[l]&0xFF))%65521;
						s2=(s2+s1)%65521;
					}
				}
				break;

			case 1:
				for (int x=w;x>0;x--)
				{
					if(blockIndex>0 && (w-x)%rowsPerBlock==0)
						writeBlockHeader();
					// With w=4, h=3, x=4, l is 12-4 = 8, the bottom-left pixel, and steps of -w
					// walk up column 0.
					int l=((direction&4)==0 ? h*w : w)-x;
					pngData[pos++]= (byte)(0);							// filtr linii
					s2=(s2+s1)%65521;
					for (int y=0;y<h;l+=((direction&4)==0) ? -w : w,y++)
					{
						pngData[pos++]=pixels[l];
						s1=(s1+(pixels[l]&0xFF))%65521;
						s2=(s2+s1)%65521;
					}
				}
				break;
			case 2:
				for (int y=h;y>0;y--)
				{
					if(blockIndex>0 && (h-y)%rowsPerBlock==0)
						writeBlockHeader();
					int l=((direction&4)==0) ? (y*w)-1 : (y-1)*w;
					pngData[pos++]= (byte)(0);							// filtr linii
					s2=(s2+s1)%65521;
					for (int x=0;x<w;l+=(((direction&4)==0) ? -1 : 1),x++)
					{
						pngData[pos++]=pixels[l];
						s1=(s1+(pixels[l]&0xFF))%65521;
						s2=(s2+s1)%65521;
					}
				}
				break;
			case 3:
				for (int x=w;x>0;x--)
				{
					if(blockIndex>0 && (w-x)%rowsPerBlock==0)
						writeBlockHeader();
					int l=((direction&4)==0 ? x : w*(h-1)+x)-1;
					pngData[pos++]= (byte)(0);							// filtr linii
					s2=(s2+s1)%65521;
					for (int y=0;y<h;l+=((direction&4)==0) ? w : -w,y++)
					{
						pngData[pos++]=pixels[l];
						s1=(s1+(pixels[l]&0xFF))%65521;
						s2=(s2+s1)%65521;
					}
				}
				break;
			default:
				break;
			}
		}
		if(fullBlockCount>0 && blockRemain==0)					// full blocks only: an empty final block
			writeBlockHeader();
		// Adler-32 is stored big-endian with s2 in the high half.
		writeInt32((s2<<16)|s1);							// dopisz sume kontrolna
		// Covers the IDAT type, the zlib header, the block headers, the rows and the Adler value.
		writeInt32(crc32(pngData,chunkStart,pos-chunkStart));
		for (int u=0;u<pngTrailer.length;u++)				// zamknij danymi PNG
			pngData[pos++]=pngTrailer[u];

		// pos now equals totalLength, as every byte was counted in advance.
		Image ret = Image.createImage(pngData,0,pos);
		pngData=null;
		return ret;
	}
//--------------------------------------------------------------------------------------------------

	private static void writeBlockHeader()
	{
		// The first header for each full block increments blockIndex; once every full block has
		// one, the final header with blockRemain is written and the counter stops.
		if( blockIndex > fullBlockCount )
		{
			pngData[pos++] = finalBlockHeader[0];
			pngData[pos++] = finalBlockHeader[1];
			pngData[pos++] = finalBlockHeader[2];
			pngData[pos++] = finalBlockHeader[3];
			pngData[pos++] = finalBlockHeader[4];
		}
		else
		{
			pngData[pos++] = fullBlockHeader[0];
			pngData[pos++] = fullBlockHeader[1];
			pngData[pos++] = fullBlockHeader[2];
			pngData[pos++] = fullBlockHeader[3];
			pngData[pos++] = fullBlockHeader[4];
			blockIndex++;
		}
	}

	/**
	 * Big-endian, as PNG lengths and CRCs require; it takes a long so crc32's unsigned result
	 * passes unchanged.
	 */
	private static void writeInt32( long v)
	{
		pngData[pos++]=(byte)((v>>>24)&0xFFl);
		pngData[pos++]=(byte)((v>>>16)&0xFFl);
		pngData[pos++]=(byte)((v>>>8)&0xFFl);
		pngData[pos++]=(byte)(v&0xFFl);
	}

	/**
	 * Starts from all ones and runs one table lookup per byte; the &255 after the xor discards the
	 * sign extension of negative bytes.
	 */
	private static long crc32( byte[] b, int offset, int len)
	{
		int c = 0xffffffff;
		while( --len >= 0 )
			c = crcTable[(c^b[offset++])&255]^(c>>>8);
		// The result is inverted and widened to an unsigned value in a long.
		return ~c & 0xffffffffL;
	}
}
