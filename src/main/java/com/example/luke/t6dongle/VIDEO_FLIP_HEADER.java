package com.example.luke.t6dongle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class VIDEO_FLIP_HEADER 
{

	int	   Command;						/** Operation type: VIDEO_CMD_FB_DIRECT, VIDEO_CMD_FLIP_X  */
	int    PayloadSize;					/** The size of the video data to be transferred */
	int    FenceID; 			  		    /** The unique fence ID associated with this transfer command */
	int    SourceFormat;				/**< source format of the frame buffer.  */
	int    TargetFormat;				/**< target format of the frame buffer, it can be the same as  sourceformat. */
	short   Y_RGB_Pitch; 				/**< pitch of the frame buffer.  */
	short   UV_Pitch; 					/**< pitch of the frame buffer of  U, UV channel.  */ 
	int    Y_RGB_Data_FB_Offset;		/**< rgb channel data offset of the frame buffer data. */
	int    U_UV_Data_Offset;			/**< U(YUV) or UV(NV12) channel data offset of the frame buffer data. */
	int    V_Data_Offset;				/**< V channel data offset of the frame buffer data. */
	byte   Flag;
	byte[] Padding =new  byte[11];

	/**
	 * Writes a 48-byte little-endian header and then the payload into a new zeroed buffer of size
	 * bytes. size must be at least 48 plus the payload length, or put throws
	 * BufferOverflowException.
	 */
	public ByteBuffer serialize(byte[] payload,int size)
	{
    	ByteBuffer buf = ByteBuffer.allocate(size);
    	buf.rewind();
    	buf.order(ByteOrder.LITTLE_ENDIAN);
    
    	// The wire layout follows this write order, not the declaration order: TargetFormat comes
    	// before the pitches and SourceFormat after the offsets.
    	buf.putInt			 (Command           );
    	buf.putInt		     (PayloadSize       	);
        buf.putInt			 (FenceID  			);
        buf.putInt			 (TargetFormat		);
        buf.putShort		 (Y_RGB_Pitch			);
        buf.putShort		 (UV_Pitch			);
        buf.putInt			 (Y_RGB_Data_FB_Offset	);
        buf.putInt			 (U_UV_Data_Offset	);
        buf.putInt			 (V_Data_Offset	); 
        buf.putInt           (SourceFormat);
        // The 11 padding bytes and Flag bring the header to 4*4+2+2+3*4+4+11+1 = 48 bytes.
        buf.put    (Padding    );
        buf.put    (Flag    );
        buf.put    (payload    );
        
        return buf;
	}

}
