/*
 * Interactive client that connects a Terminal to localhost port 6666 and sends each line typed on
 * stdin as a command, printing the result. command splits a line into a name and arguments, and
 * parseArg turns the arguments into ints or strings; the loop ends at end of input.
 */
package test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import raldelin.net.ConnectionEngine;
import raldelin.net.TCPConnection;
import raldelin.net.Terminal;

public class TerminalTest{

	TCPConnection c;
	Terminal t;
	
	ConnectionEngine conengine = new ConnectionEngine( "TerminalTest" );

	public TerminalTest() throws Exception{
		c = TCPConnection.open( new InetSocketAddress("localhost",6666),conengine );
		c.connect();
		
		t = new Terminal();
		t.setConnection(c);
		
	}
	
	public static void main(String[] args) throws Exception{
		TerminalTest tt = new TerminalTest();
		
		BufferedReader br = new BufferedReader( new InputStreamReader(System.in) );
		while( true ){

			String s = br.readLine();
			if( s==null ) break;
			
			Object ret = tt.command(s);
			System.out.println( "cmd:"+s+" ret:"+ret );
			
		}
	}


	Object command(String s) throws Exception{
		boolean oneway = false;
		s = s.trim();
		// A trailing & is stripped before parsing, e.g. "go 1 &" becomes "go 1".
		if( s.endsWith( "&" ) ){
			oneway = true;
			s = s.substring( 0,s.length()-1 ).trim();
		}
		int i;
		// With no space, the whole line is the command name and null is sent as its argument.
		if( (i=s.indexOf(' ')) < 0 ) return t.command( s,null );

		String cmd = s.substring( 0,i );
		Object args = parseArg( s.substring( i+1 ) );

		return t.command( cmd,args );
	}
	
/**
 * 引数をパースする
 *
 * 全て整数なら int[]、それ以外は要素が1つならその値、複数なら Object[] を返す
 */
	Object parseArg( String s ){
		ArrayList a = new ArrayList();
		int i=0;
		int len=s.length();
		boolean intarray=true;

		do{
			int i2=s.indexOf(' ',i);
			if(i2<0) i2=len;
			String v=s.substring(i,i2);
			i=i2+1;
			
			try{
				int iv=Integer.parseInt(v);
				a.add(new Integer(iv));
			}catch(Exception e){
				intarray=false;
				a.add(v);
			}

		}while(i<len);
		if(intarray&&a.size()>0){
			int ia[] = new int[a.size()];
			for(int l=0;l<ia.length;l++)ia[l]=((Integer)a.get(l)).intValue();
			return ia;
		}
		// Examples: "3 4" gives int[]{3,4}, a single "5" gives int[]{5}, "x" gives "x", and "3 x"
		// gives Object[]{Integer 3,"x"}.
		return a.size()>1?a.toArray():a.get(0);
	}

}
