package com.obvirel.be2share.platform.ComManager.Sender;

import android.os.Handler;
import android.os.Message;

import com.obvirel.be2share.platform.ServiceManager.listeners.ClientFileShareListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 
 * This class listens on a server socket and receives files sent from the host.<br />
 * The host sends file information, create commands and the file data.<br />
 * Once files are entirely received, they are passed back through the handler. 
 * 
 *
 */
public class ClientSocketAsync
{
	private static final String TAG = "ClientSocketAsync";
	public static final boolean DEBUG =false;
	/**
	 * Receiving state: sockets, current file name, counters and sizes
	 * */
	private ServerSocket myServerSocket;
	private Socket activeSocket;
	private String address;
	private int port;
	private Thread myThread = null;
	private Handler handler;	
	private String fileName;//store the current file name
	private ArrayList<File> files;
	private String hostAddress;
	/**
	 * totalCnt comes from the "fileInfo" command; cnt counts files received so far in the batch,
	 * and the batch is reported when they match.
	 */
	private int totalCnt=0;
	private int cnt=0;
	private long totalSize=0;
	/**
	 * Bytes received across the whole batch; divided by totalSize to get overall progress.
	 */
	private Long readSize=0L;
	private boolean isResume;

	/**
	 * The address and port are bound by socketOpen; the handler receives the numbered messages
	 * posted from the worker threads.
	 */
	public ClientSocketAsync(String address, int port, Handler handler) 
	{
		files=new ArrayList<File>();
		isResume=false;
		this.address = address;
		this.port = port;
		this.handler = handler;
	}
	/**
	 * This method is used to open a Socket communication for the Host.
	 */
	public void socketOpen() 
	{		
		// Binding happens on its own thread, so start() only works once myServerSocket exists and
		// is bound.
		Thread cThread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					/**
					 * - Start a Socket to listen to the Socket Accept.
					 * */
					myServerSocket = new ServerSocket();
					handler.sendEmptyMessageDelayed(5, 100L);
					/**
					 * - Binding the Port with the given IP Address to start listening to the Accept
					 * */
					myServerSocket.bind(new InetSocketAddress(address, port));
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		});
		cThread.start();
	}
	/**
	 * This method is used to get current socket.
	 * 
	 * @return Socket
	 * */
	public Socket getCurrentSocket()
	{
		return activeSocket;
	}
	/**
	 * This method is used to close the existent socket.
	 * */
	public void socketClose() 
	{
		// Closing the socket makes a blocked accept() throw "Socket closed", which start() treats
		// as normal, and the null ends start()'s loop.
		if (myServerSocket != null) 
		{
			try 
			{
				myServerSocket.close();
				myServerSocket = null;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		if (myThread != null) 
		{
			try {
				if (myThread.isAlive())
				{
					Thread.interrupted();
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * This method is used to get the server socket
	 * 
	 * return Serversocket
	 * */
	public ServerSocket getServerSocket() 
	{
		return myServerSocket;
	}
	/**
	 * This method forces the next progress update to be reported.
	 * 
	 */
	public void setResumePopup(boolean _isResume)
	{
		isResume=_isResume;
	}
	/**
	 * This method is used to start the socket server. Files are processed and managed here through a callback. 
	 * */
	public void start(final ClientFileShareListener cfs, final String filePath) 
	{
		myThread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Each connection carries one UTF command, optionally followed by raw file bytes
				// until the sender closes its side.
				do
				{
					try {
						/**
						 * - ServerSocket waiting for accept
						 * */
						Socket s = myServerSocket.accept();
						if (s != null && s.isConnected() == true) 
						{
							/**
							 * - After server accepting the Socket connection.
							 * */
                            activeSocket = s;
							InputStream incomingCommand = s.getInputStream();//Informational String
							// readUTF expects a two-byte length prefix followed by modified UTF-8
							// text. The text is "Cancel" or a JSON object with an "Information"
							// field.
							String command =new DataInputStream(incomingCommand).readUTF();	
							if(command!=null)
							{
								hostAddress=s.getInetAddress().getHostAddress();
								if(command.equalsIgnoreCase("Cancel"))
                                {
									incomingCommand.close();
									s.close();
									handler.sendEmptyMessageDelayed(9, 500L);
								} else
                                {
									/**
									 *   - Receiving information, file name, directory, file size from the sender
									 * */
									JSONObject json = new JSONObject(command);
									String receiveInformationString=json.getString("Information");
									if(receiveInformationString.equalsIgnoreCase("fileInfo"))
									{
										// These totals must arrive before any file so cnt and the
										// overall percentage have a target.
										totalCnt=json.getInt("totalCnt");	
										totalSize=json.getLong("totalSize");
										cfs.onStart(json.toString());
									}
									else if(receiveInformationString.equalsIgnoreCase("Create"))
                                    {
										File myFile ;
										fileName=json.getString("name");
										String directory=json.getString("directory");
										long receiveFileSize=json.getLong("size");
										if(directory.equalsIgnoreCase("None"))
										{
											/**myFile by filePath(directory is null)*/
											myFile = new File(filePath+"/"+fileName);
										}
										else
										{
											/** if the directory does not exist, we must create it */
											File myDirectoryFile =new File(filePath,directory);
											// Checked before mkdirs so no directory outside
											// filePath is ever created.
											checkInsideTarget(filePath, myDirectoryFile);
											if(!myDirectoryFile.exists())
											{
												myDirectoryFile.mkdirs();
												myFile = new File(myDirectoryFile.getAbsolutePath(),fileName);
											}
											else
											{
												/**directory exists, so just build the file path*/
												myFile= new File(filePath+"/"+directory+"/"+fileName);
											}
										}
										// Checked again because the file name itself may contain
										// path segments such as "..".
										checkInsideTarget(filePath, myFile);
										/**If myFile is exist, when delete the file*/
										if(myFile.exists())myFile.delete();

										myFile.createNewFile();
										/**
										 * - Write received bytes to the file
										 * */
										OutputStream output = new FileOutputStream(myFile);
										// Success needs at least the announced size. The data ends
										// only when the sender closes the stream.
										if(receiveFile(cfs, incomingCommand, output, receiveFileSize))
										{
											files.add(myFile);
											if(totalCnt==cnt)
                                            {
												cnt=0;
												totalCnt=0;
												readSize=0L;
												totalSize=0;

												Message msg=new Message();
												msg.what=2;
												msg.obj=files;
												handler.sendMessage(msg);
											}
											/** File closed.*/
											incomingCommand.close();
											output.close();
											s.close();
										}
									} else if(receiveInformationString.equalsIgnoreCase("Succeed"))
                                    {
										File fileSucced ;
										fileName=json.getString("name");
										String directory=json.getString("directory");
										long lastSize=json.getLong("remain");	
										
										if(directory.equalsIgnoreCase("None"))
                                        {
											fileSucced = new File(filePath+"/"+fileName);
										}
										else
										{
											fileSucced = new File(filePath+"/"+directory+"/"+fileName);	
										}
										checkInsideTarget(filePath, fileSucced);
										/**
										 *  Resume a file whose receiving was interrupted
										 * */
										long isFileComError=fileSucced.length();//size already received
										// Example: 400 bytes already on disk and remain 600 give a
										// full size of 1000.
										long receiveFileSize=lastSize+isFileComError;//full file size
										/**
										 * 	 - make the RandomAccessFile
										 * */
										RandomAccessFile rfile = new RandomAccessFile(fileSucced.getAbsolutePath(), "rw");											
										// Writing starts at the current end of the file, so bytes
										// already received are kept.
										long seek= rfile.length();
										rfile.seek(seek);									


										if(receiveSucceedFile(cfs, incomingCommand, rfile, receiveFileSize,seek))
                                        {
											files.add(fileSucced);
											if(totalCnt==cnt)
                                            {
												cnt=0;
												totalCnt=0;
												readSize=0L;
												Message msg=new Message();
												msg.what=2;
												msg.obj=files;
												handler.sendMessage(msg);
											}
											incomingCommand.close();
											rfile.close();
											s.close();
										}
									}
								}
							}
						}
					} catch (Exception e) 
					{
						// "Socket closed" comes from socketClose during accept(), so it is not
						// reported as an error.
						if(e != null && e.getMessage() != null) 
						{	
							/**
							 * SOCKET CLOSE IS NORMAL CASE. 
							 * SO DO NOT PRINT ERROR.
							 * */
							if(e.getMessage().contains("Socket closed"))
                            {
								;
							} else
                            {
								e.printStackTrace();
								cfs.onError();
							}
						} else
                        {
							e.printStackTrace();
							cfs.onError();
						}
					}
					/**
					 *   - if MyServerSocket is closed, so stop while() loop
					 *   - Ex: the process can be close when error occured. [socket.close()]
					 * */
				} while(myServerSocket !=null && myServerSocket.isClosed()==false);
			}
		});
		if (myThread != null) {
			myThread.start();
		}
	}
	/**
	 * This method is used to return the host IP address.
	 * 
	 * @return String
	 * */
	public String getHostIp()
	{
		return hostAddress;
	}
	/**
	 * Makes sure a path received from the sender stays inside the target folder.
	 * */
	private static void checkInsideTarget(String basePath, File file) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links before the comparison.
		String base = new File(basePath).getCanonicalPath();
		// The trailing separator stops "/data/a" from accepting "/data/ab".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		String path = file.getCanonicalPath();
		if (!path.equals(base) && !path.startsWith(prefix))
		{
			throw new IOException("Path outside target folder: " + path);
		}
	}
	/**
	 * This method processes the received file from Host.
	 * 
	 * @param cfs
	 * An interface to receive files with callback
	 * @param inputStream
	 * This is for receiving data from socket
	 * @param outStream
	 * This is for settng data to the file
	 * @param receiveFileSize
	 * Received file size from Host
	 * 
	 * @return boolean
	 * */
	private boolean receiveFile(ClientFileShareListener cfs,InputStream inputStream, OutputStream outStream,long receiveFileSize)
	{
		int readBufferSize;
		int bufferSize = 1024;
		long getSize=0;
		int beforeSize=-1;
		byte[] buffer = new byte[bufferSize];
		try 
		{
			
			cnt++;
			/**
			 * 	 - Read buffer
			 * */
			while ((readBufferSize = inputStream.read(buffer)) != -1)
			{
				/**
				 * Write buffer result to the file
				 * */
				outStream.write(buffer, 0, readBufferSize);
				getSize += readBufferSize;//receiver size increasing
				readSize +=readBufferSize;
				// The float division avoids integer truncation: 512 of 2048 bytes gives 25.
				int progressSize=(int)(((float)getSize/receiveFileSize)*100.0F);
				// Reports only when the percentage changes, or once after setResumePopup(true).
				if(isResume||beforeSize!=progressSize)
				{
					beforeSize=progressSize;
					cfs.onProgress(cnt, (int)(((float)readSize/totalSize)*100.0F), fileName, progressSize);
					isResume=false;
				}			
			}		
			// Extra bytes beyond the announced size still count as success.
			return getSize>=receiveFileSize;
		} 
		catch (Exception e) 
		{			
			cfs.onError();
			return false;
		} 
	}
	
	/**
	 * This method receives files and counts byte size
	 * */
	private boolean receiveSucceedFile(ClientFileShareListener cfs,InputStream inputStream,RandomAccessFile outStream,long receiveFileSize, long seek)
	{
		int readBufferSize;
		int bufferSize = 1024;
		long getSize=0;
		byte[] buffer = new byte[bufferSize];
		try
		{
			
			cnt++;
			
			int beforeSize=-1;
			/**
			 * 	 - Read buffer
			 * */
			while ((readBufferSize = inputStream.read(buffer)) != -1)
			{
				outStream.write(buffer, 0, readBufferSize);
				/**
				 * bytes read from the stream are added to the total count
				 * */
				getSize += readBufferSize;//receiver size increasing
				readSize +=readBufferSize;	

				
				// UPDATE PROGRESS
				long totalTransferSize=getSize+seek;
				
				// Includes bytes already on disk: seek 400 plus 300 new bytes of 1000 gives 70.
				int progressSize=(int)(((float)totalTransferSize/receiveFileSize)*100.0F);
				if(isResume||beforeSize!=progressSize)
				{
					beforeSize=progressSize;					
					cfs.onProgress(cnt, (int)(((float)(readSize+seek)/totalSize)*100.0F), fileName, progressSize);
					isResume=false;
				}			
			}
			
			// When remain was 0 the loop writes nothing, so the existing bytes are added to
			// readSize here and 100% is reported.
			if (seek == receiveFileSize) {
				
				readSize += seek;
				
				cfs.onProgress(cnt, (int)(((float)readSize/totalSize)*100.0F), fileName, 100);
				return true;
				
			}
			
			return (getSize + seek >= receiveFileSize);
		} catch (Exception e) {			
			cfs.onError();
			return false;
		} 
	}
	
}
