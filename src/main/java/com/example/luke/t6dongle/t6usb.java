/*
 * Drives a USB display device through vendor control requests and bulk transfers on one out
 * endpoint. The caller supplies an open connection, the bulk endpoint and a starting display
 * interface, and SetRomDispInterface may replace that interface using device settings. Most later
 * requests send the interface. Setup reads the EDID and the device's resolution tables to find a
 * mode, and then SetVideoMode or SetVideoTiming programs it and powers the monitor on.
 * FlipJpegFrame then sends each JPEG frame as a 32-byte bulk header, followed by the flip header
 * and data in 4096-byte pieces.
 */
package com.example.luke.t6dongle;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class t6usb {
    private static  final String TAG = "T6";

    private UsbDeviceConnection mUsbConnection =null;    
    private UsbEndpoint mEpOut=null ;// endpoint for video transfer
    /**
     * Display interface index, sent as a request value or index; 0 and 1 are the values this class
     * sets, and 1 selects the secondary flip command.
     */
    private byte video_interface=0;	

	public  t6usb (UsbDeviceConnection connect,UsbEndpoint out,byte intr)
	{
		mUsbConnection=connect;
		mEpOut=out;
		video_interface=intr;
	}
	public void close()
	{
        if (mUsbConnection != null) {
            mUsbConnection.close();
        }		
	}	
	 /**
	  * Reads 0x70 bytes of section data and picks interface 0 if the low four bits at offset 0x58
	  * are set, or else 1 if those at 0x5C are set; if neither is set, or the read fails, the
	  * constructor's interface stays.
	  */
	 public void SetRomDispInterface() {
	        // check Rom Settings
	        byte[] buffer = new byte[0x70];
	        int iRet ;

	        iRet = mUsbConnection.controlTransfer(0xC0, VENDOR_REQ.QUERY_SECTION_DATA,
	                0, 0,
									buffer, 0x70, 3000);

	        if (iRet < 0) {
	            return ;
	        }
	        if (((buffer[0x58] & 0x0F) != 0)) {
	            video_interface  = 0;
	        } else if (((buffer[0x5C] & 0x0F) != 0)) {
	            video_interface =  1;
	        }
	        Log.i(TAG, " video_interface =" + video_interface);

	    }
	 /**
	  * Checks the fixed eight-byte EDID header: 00, then six FF bytes, then 00.
	  */
	 private boolean EDID_Header_Check(byte[] EDID_info)
	 { 
		    if(EDID_info[0] == 0x00 &&
		    EDID_info[1] == (byte)0xFF &&
		    EDID_info[2] == (byte)0xFF &&
		    EDID_info[3] == (byte)0xFF &&
		    EDID_info[4] == (byte)0xFF &&
		    EDID_info[5] == (byte)0xFF &&
		    EDID_info[6] == (byte)0xFF &&
		    EDID_info[7] == 0x00  )
		    {
		        return true;
		    
		    }
		    else
		    {
		        Log.e(TAG, "EDID block0 header error");
		        return false;
		    }	
	 }
	 /**
	  * Accepts version 1 when the revision in byte 19 is 3 or more, or when bit 1 of byte 24 is
	  * set; any other version, or an older revision without that bit, is rejected.
	  */
	 private boolean EDID_Version_Check(byte[] EDID_info)
	 {
		  Log.i(TAG, "EDID version: " + EDID_info[18] + EDID_info[19]);
		 // Version 1 and Revision 3 and preferred timing set 
		 if(EDID_info[18] == 0x01 &&
		 ((EDID_info[19] >= 0x03) || (EDID_info[24] & 0x02) != 0))
		 {
				return true;					
		 }
		 // Not version 1
		 else if(EDID_info[18] != 0x01)
		 {
				 Log.e(TAG, "Unsupport EDID format,EDID parsing exit");
				 return false;
		 }
		 // Not revision 3

		 //Preferred timing feature bit not set
		else
		{
			Log.e(TAG, "EDID revision < 3 and preferred timing feature bit not set, ignoring EDID info");		
			return false;
		}
	 }	 
	 /**
	  * Adds all 128 base-block bytes modulo 256; a valid block sums to zero, so the buffer must
	  * hold at least 128 bytes.
	  */
	 private boolean EDID_CheckSum(byte[] EDID_info)
	 {
		  byte sum =0;

		    //Get check sum
		    for(int j = 0; j < 128; j++)
		        sum = (byte)((sum + EDID_info[j]) & 0xFF);
		    
		    //Check sum 
		    if(sum == 0x00)
		    {
		        return true;
		    }
		    else
		    {
		        return false;
		    }

	 }
	 /**
	  * Reads one 18-byte detailed timing descriptor, where each size takes eight low bits from one
	  * byte and four high bits from a shared nibble byte. Returns false for a descriptor whose
	  * first three bytes are zero, or for a zero total pixel count, which would otherwise divide
	  * by zero in the frame-rate log.
	  */
	 private boolean Parse_DTD_Block(byte[] EDID_info)
	 {
	    //starting with a 16-bit number LSByte first
	    long pixel_clock = (((long)EDID_info[1] << 8 ) + EDID_info[0]) * 10000;

	    //store hsize and combine 4-bit info
	    long hSize = (((long)((EDID_info[4] << 4) & 0xF00)) + ((long)(EDID_info[2] & 0xFF)));
	    // Blanking high bits sit in the low nibble of the shared byte, hence the shift by 8
	    // instead of 4.
	    long hBlanking = (((long)((EDID_info[4] << 8) & 0xF00)) + ((long)(EDID_info[3] & 0xFF)));
	    long vSize = (((long)((EDID_info[7] << 4) & 0xF00)) + ((long)(EDID_info[5] & 0xFF)))  ;     //Vactive
	    long vBlanking = (((long)((EDID_info[7] << 8) & 0xF00)) + ((long)(EDID_info[6] & 0xFF)));

	    //Calculate frame rate
	    long div = ((hSize + hBlanking) * (vSize + vBlanking));
	                    
	    Log.i(TAG, "sizex =" + hSize + "sizey=" + vSize );
	    if(EDID_info[0] == 0x00 && EDID_info[1] == 0x00 && EDID_info[2] == 0x00)
	    {
	        return false;
	    }

	    if(div == 0x0)
	        return false;
	    Log.i(TAG, "sizex =" + hSize + "sizey=" + vSize + "frame_rate=" + pixel_clock /div );
	    
	    return true;
	    
	 }
	    
	 /**
	  * Reads 128 EDID bytes for the current interface into buf and returns -1 if the transfer
	  * fails. Otherwise it returns 0, or the first failing check in order: 1 for the header, 2 for
	  * the version, 3 for the checksum.
	  */
	 public int GetDisplayEdid(byte[] buf)
	 {
	 		int len=  mUsbConnection.controlTransfer(0xC0, VENDOR_REQ.GET_EDID,  0, video_interface, buf, 128, 3000);

	        if (len < 0) {
	            return -1;
	        }

            Log.i(TAG, " edid len  =" + len); 	    
            Log.i(TAG, " edid =" + HexDump.dumpHexString(buf, len)); 
	 		
	 		//Check EDID Header 8 Byte
	 		if(!EDID_Header_Check(buf))
	 		{
	 		  return 1;	// error header	
	 		}
	 		   //Check EDID version and revision byte 18,19
		    if(!EDID_Version_Check(buf))
	        {
	            return 2; // error version		
	        } 
	        
	         //Check EDID_Checksum
	        if(!EDID_CheckSum(buf))
	        {
	          return 3; // error check sum
	        }
	         return 0;  //noerror 	
	 }
	 /**
	  * Returns the one byte the device reports for video RAM size, or 0 if the request fails.
	  */
	 public byte GetRamSize() {
	        byte[] sBuf = new byte[1];
	        int len;
	        len = mUsbConnection.controlTransfer(0xC0, VENDOR_REQ.QUERY_VIDEO_RAM_SIZE, 0,0, sBuf, 1, 3000);

	        if (len < 0) {
	            return 0;
	        }
	        Log.i(TAG, "Ram size =" + sBuf[0]); 
	        return sBuf[0];
    }
	/**
	 * Decodes the active width and height of the first detailed timing descriptor, which starts at
	 * EDID offset 0x36. Example: byte 2 = 0x80 and byte 4 = 0x70 give 0x700 + 0x80 = 1920.
	 */
	public ByteBuffer GetOptimalResolution(byte[] EDID_info)
	{
	    byte[] DTD_block = new byte[18];
	    long sizex,sizey;
		ByteBuffer buf = ByteBuffer.allocate(36);
    	buf.rewind();
    	buf.order(ByteOrder.LITTLE_ENDIAN);
			
	    // first detailed timing descriptor
	    System.arraycopy(EDID_info,0x36,DTD_block,0,18);

	    //store hsize and combine 4-bit info
	     sizex = (((long)((DTD_block[4] << 4) & 0x0F00)) + ((long)(DTD_block[2] & 0xFF)));
	     sizey  = (0xF00 & ((long)(DTD_block[7] << 4))) + ((long)(DTD_block[5] & 0xFF));     //Vactive
	     // Width and height are written as little-endian longs at 0 and 8; the position is left at
	     // 16 and the other 20 bytes stay zero.
	     buf.putLong(sizex);
		 buf.putLong(sizey);
		 
	    Log.i(TAG, "sizex =" + sizex + "sizey=" + sizey );
	 	return buf;	
	}
	/**
	 * Builds ilen bytes from offset into an unsigned little-endian value, so bytes 0x56, 0x05 give
	 * 0x0556 = 1366. With four bytes and a top byte of 0x80 or more, the result overflows to a
	 * negative int.
	 */
	private int  Byte2Int(byte[] buf,int ilen,int offset)
	{
		int i =0;
		int index=0;
		int value =0;
		
		// little-endian, bytes read as unsigned
		for (i=0;i<ilen;i++,index++)
			value=value+((buf[index+offset]<0?(buf[index+offset] +256):buf[index+offset])<<(index*8));

		return value;	
		
	}
	/**
	 * Asks for the number of resolution table entries, sending the interface as the request value;
	 * returns 0 on failure.
	 */
	public int GetResolutionNumber(){
	    byte[] sBuf = new byte[4];
	    int len ;
	  len = mUsbConnection.controlTransfer(0xC0, VENDOR_REQ.GET_RESOLUTION_TABLE_NUM, video_interface,0, sBuf, 4, 3000);

		    if (len < 0) {
		        return 0;
		    }
		    Log.i(TAG, " num =" + Byte2Int(sBuf, 4, 0) );
		    return Byte2Int(sBuf, 4, 0);
	}	
	/**
	 * Reads the whole table of 32-byte timing entries and copies the first entry whose width and
	 * height equal cx and cy into optimal_resolution, which needs room for 32 bytes. Returns -1
	 * for an out-of-range count or a failed read, and 0 otherwise, even when nothing matched and
	 * optimal_resolution is left untouched.
	 */
	public int GetResolutionTiming(int cx,int cy,byte[] optimal_resolution)
	{
		  	int i=0,index=0;
		    int resw=0 , resh=0 , fr = 0;
		    int rNum=0;
		    byte[] rTable = null;
		    
		    rNum = GetResolutionNumber();
		    // the table is read in one control transfer, whose length field is 16 bits
		    if (rNum < 0 || rNum > 0xFFFF / 32)
		        return -1;
		    
		    // The bound above allows at most 2047 entries, so the request length tops out at 65504
		    // bytes.
		    rTable = new byte[rNum*32];
		    byte[] buf = new byte[32];
		    int psize=mUsbConnection.controlTransfer( 0xC0, VENDOR_REQ.GET_RESOLUTION_TIMING_TABLE,video_interface, 0, rTable, rNum*32, 3000);
			
		    if(psize < 0) return -1;
		    
		    // each timing entry is 32 bytes: refresh rate at 4, width at 8, height at 16
		    for(i = 0;i < rNum; i++)
		    {
		        System.arraycopy(rTable,index,buf,0,32); 			
		        fr = Byte2Int(buf, 2, 4);  
		        resw = Byte2Int(buf, 2, 8);
		        resh = Byte2Int(buf, 2, 16);
		        
		        index+=32;
		        
		        Log.i(TAG, "resw="+resw+"resh="+resh+"fr="+fr); 		        
		        // Only width and height are compared, so among entries of one size with different
		        // rates the first one wins.
		        if((resw == cx) && (resh == cy) )
		        {             
	                System.arraycopy(buf,0,optimal_resolution,0,32); 			
		            break;
		        }
		       
		    } 		
		    return 0;		
	}	
	/**
	 * Reads the resolution table, where each 8-byte entry holds an index, a reduced flag, and then
	 * width, height and rate as two-byte little-endian values. Returns the index byte of the first
	 * entry matching w by h. Returns 0xFF when the count is zero or out of range, or when the read
	 * fails.
	 */
	public byte GetResolutionindex(int w, int h)
	{
		byte index0=(byte)0xff;
	    int resw, resh, fr, index;
		int index1=0;
        byte reduced;

		int rnum=GetResolutionNumber();
		// the table is read in one control transfer, whose length field is 16 bits
		if (rnum < 0 || rnum > 0xFFFF / 8)
		    return index0;
		int rTable_size=rnum*8;
	    if (rTable_size == 0)
	        return index0;
       
        byte[] rTable= new byte[rTable_size];

		int len;
        len=mUsbConnection.controlTransfer(0xC0,VENDOR_REQ.GET_RESOLUTION_TABLE_DATA, video_interface, 0, rTable,rTable_size, 3000);

	    if (len < 0)
	        return index0;
		Log.i(TAG, " rtable =" + HexDump.dumpHexString(rTable, rTable_size)); 	  	        

        // without a match the index of the last entry is returned
        for (int j = 0; j < rTable_size; j+=8) {
                // index1 walks the table byte by byte and ends each pass 8 bytes further on, in
                // step with j.
                index =  rTable[index1++];
                index0=(byte)index;
                reduced= rTable[index1++];  //1: reduced ,cur will not support
		        resw = Byte2Int(rTable, 2, index1);  
		        index1+=2;
		        resh = Byte2Int(rTable, 2, index1);
		        index1 +=2;
		        fr = Byte2Int(rTable, 2, index1);
		        index1 +=2;
		        
		    Log.i(TAG, " index ="+index+"reduced="+reduced+"resw="+resw+"resh="+resh+"fr="+fr); 	   		        
                if ((resw == w) && (resh == h) ) {
                        break;
                }
        }
		    Log.i(TAG, "return  index =" +index0); 	   		        
	    return index0;
	}	
	/**
	 * Reads 4 bytes, but reports only whether the transfer succeeded; the bytes are not examined.
	 */
	public boolean ResetJpegEngine()
	{
		byte[] buf = new byte[4];
	    int len = mUsbConnection.controlTransfer(0xC0,VENDOR_REQ.RESET_JPEG_ENGINE,0,0,buf,4,3000);
	    if (len < 0)
	        return false;
	    return true;		
	}
	/**
	 * Sends status as the request index with no data. With no connection nothing is sent and len
	 * stays 0, so true is returned.
	 */
	public boolean SetMonitorPower(byte status)
	{
	    int len = 0;
		if(mUsbConnection != null)
	    	len = mUsbConnection.controlTransfer(0x40, VENDOR_REQ.SET_MONITOR_CTRL, video_interface, status, null, 0, 3000);
		
	    if(len < 0) 
			return false;
		
	    Log.i(TAG, " MonitorPower On"); 	   		        
	    return true;

	}
	/**
	 * Sends a fixed 16-byte audio engine settings block; bytes not set here stay zero.
	 */
	public boolean SetAudioCommand(){

	    int len;
			// audio settings block
			byte[] status_buf=new byte[16];
	    status_buf[0]=0x1;
	    status_buf[8]=(byte)0x80;
	    status_buf[9]=0x25;
	    status_buf[14]=0x2;

	    len = mUsbConnection.controlTransfer(0x40, VENDOR_REQ.AUD_SET_ENGINE_STATE,0x00,0x00,status_buf,16,3000);	
	    if (len < 0)
	        return false;
	    Log.i(TAG, " SetAudioCommand"); 	   		        
	    return true;
	}
	/**
	 * Signals software ready on the current interface; SetVideoTiming sends this last.
	 */
	public boolean SoftReady(){

	    int len =0;
	    len = mUsbConnection.controlTransfer(0x40, VENDOR_REQ.SET_SOFTWARE_READY,  video_interface, 0, null, 0, 3000);

	    if(len < 0) 
	        return false;		    Log.i(TAG, " SoftReady"); 
	    return true;
	}
	/**
	 * Sends mode as the request index to set the resolution, then powers the monitor on; either
	 * failure returns false.
	 */
	public boolean SetVideoMode(int mode){
		    int len = mUsbConnection.controlTransfer(0x40, VENDOR_REQ.SET_RESOLUTION, video_interface,mode, null, 0, 3000);

		    if(len < 0) 
				return false;
		    return SetMonitorPower((byte)1);

	}
	/**
	 * Sends a 32-byte timing entry in the layout GetResolutionTiming copies out, so pHS must hold
	 * 32 bytes. Then it powers the monitor on, sends the audio settings and signals software
	 * ready, stopping at the first failure.
	 */
	public boolean SetVideoTiming (byte[] pHS)
	{
		int len=0;
		
		len = mUsbConnection.controlTransfer(0x40, VENDOR_REQ.SET_RESOLUTION_DETAIL_TIMING, video_interface, 0, pHS, 32, 3000);
		if(len < 0)
			return false;	
		if(!SetMonitorPower((byte)1))
			return false;
		
		if(!SetAudioCommand())
			return false;

		return SoftReady();
	 
	}
	/**
	 * Sends one JPEG frame for the current interface: first a 32-byte bulk command header, then
	 * one buffer holding the 48-byte flip header, the JPEG data and 1024 trailing bytes. offset is
	 * where the Y plane starts in device memory; fenceid and flag pass through in the flip header.
	 */
	public boolean FlipJpegFrame(int x, int y,byte[] framedata , int fenceid , int offset,int payloadaddress,byte flag)
	{
	    int total_length=0,pitch=0,len=0;
	    int page_len=0,reg_len=0,sent=0;
		int yvalue=0;
		ByteBuffer buf = null;
		ByteBuffer flip_frame = null;
	    // Rounds the width up to a multiple of 32, so 1366 becomes 1376. yvalue is the padded Y
	    // plane size plus 1024; for 768 rows that is 768 * 1376 + 1024 = 1057792, and the UV plane
	    // starts that far after offset.
	    pitch = (x + 31) / 32 * 32;    // Need to align to 32*32 block
	    yvalue = (y + 31) / 32 * 32 * pitch + 1024;  //1K Dummy padding	  
	    total_length = framedata.length;
		BULK_CMD_HEADER  bulkheader =new BULK_CMD_HEADER();
	    // fill flip header
		VIDEO_FLIP_HEADER flip_header=new  VIDEO_FLIP_HEADER(); 
		
	    bulkheader.Signature = (0);
	    // Counts the flip header, frame and padding; PacketLength carries the same value.
	    bulkheader.PayloadLength = (total_length + 48+1024);  //48 vedio header
	    bulkheader.PayloadAddress = payloadaddress;
	    bulkheader.PacketLength = bulkheader.PayloadLength;
	    
	    buf=bulkheader.serialize(32);
	    len = mUsbConnection.bulkTransfer(mEpOut, buf.array(), 32,3000);
	    if (len < 0)
	        return false;


	    // Interface 1 uses the secondary flip command, and any other value uses the primary one.
	    flip_header.Command = (video_interface==1?VIDEO_COMMAND.VIDEO_CMD_FLIP_SECONDARY:VIDEO_COMMAND.VIDEO_CMD_FLIP_PRIMARY);
	    flip_header.PayloadSize = (total_length+1024);
	    flip_header.FenceID = (fenceid);
		 // The source is marked JPEG and the target NV12, with both plane pitches set to the
		 // padded width.
		 flip_header.TargetFormat = VIDEO_COLOR_FORMAT.VIDEO_COLOR_NV12;
	    flip_header.Y_RGB_Pitch = ((short)pitch);
	    flip_header.UV_Pitch = ((short)pitch);
	    flip_header.Y_RGB_Data_FB_Offset = (offset);
	    flip_header.U_UV_Data_Offset = (flip_header.Y_RGB_Data_FB_Offset+yvalue);
	    flip_header.V_Data_Offset = (0);
		flip_header.SourceFormat = VIDEO_COLOR_FORMAT.VIDEO_COLOR_JPEG;
		flip_header.Flag=flag;
		
	    // ByteBuffer.allocate zero-fills, so the 1024 bytes after the frame are zero.
	    flip_frame = flip_header.serialize(framedata,total_length+48+1024);

	    // send the frame in 4K pages, then the remainder
	    page_len = (total_length+48+1024) / 4096;
	    reg_len = (total_length+48+1024) % 4096;
	    for (; page_len > 0; page_len--) {
	        // sent advances by the count actually written, so each piece starts where the previous
	        // one ended in the array.
	        len = mUsbConnection.bulkTransfer(mEpOut, flip_frame.array(), sent, 4096, 3000);
	        if (len < 0) {
	            Log.i(TAG, " error video page=" + page_len);
	            return false;
	        }
	        sent += len;
	    }
	    if (reg_len > 0 && mUsbConnection.bulkTransfer(mEpOut, flip_frame.array(), sent, reg_len, 3000) < 0) {
	        Log.i(TAG, " error video pagenumber=" + reg_len);
	        return false;
	    }

	    return true;
	}	
	
	
	
}
