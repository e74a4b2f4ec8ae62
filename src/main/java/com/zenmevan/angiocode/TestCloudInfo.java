/*
 * Fills its public fields from one row of a cloud script response, chosen by Index. Integer fields
 * arrive as Long and are narrowed to int, while floating fields arrive as double. PI, PD and EDP
 * are read from the response only when present. Any of them still zero then comes from the
 * TestResults section of the SystemComment INI text, and SL always comes from there. Any exception
 * is logged and stops parsing, so fields after the failure keep their defaults.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.inetmanager.IScriptResponse;
import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.MainUti;

public class TestCloudInfo
{
	public int CurveTypeA, CurveTypeB, CurveTypeC, DiastolicPressure, SystolicPressure, BI;
	public String UserComment, SystemComment;
	public double HR, AIp75, SpO2;
	public long CreationDate, LastModified;
	public int Duration;

	public int VA;
	public double PI;
	public int PD;
	public int EDP;
	public double SL;

	public TestCloudInfo( IScriptResponse Response, int Index )
	{

		// A single missing or mistyped field ends the whole parse at that point, and no exception
		// leaves the constructor.
		try
		{
			CreationDate = Response.FieldGetDate( Index, "Date" );
			int Type = ((Long)Response.GetField( Index, "Type", 'I' )).intValue();

			Duration = ((Long)Response.GetField( Index, "DUR", 'I' )).intValue();
			HR = (double)Response.GetField( Index, "HR", 'F' );
			AIp75 = (double)Response.GetField( Index, "AIP75", 'F' );
			SpO2 = (double)Response.GetField( Index, "SPO2", 'F' );
			VA = ((Long)Response.GetField( Index, "VA", 'I' )).intValue();
			CurveTypeA = ((Long)Response.GetField( Index, "CTA", 'I' )).intValue();
			CurveTypeB = ((Long)Response.GetField( Index, "CTB", 'I' )).intValue();
			CurveTypeC = ((Long)Response.GetField( Index, "CTC", 'I' )).intValue();
			BI = ((Long)Response.GetField( Index, "BI", 'I' )).intValue();
			SystolicPressure = ((Long)Response.GetField( Index, "PSYS", 'I' )).intValue();
			DiastolicPressure = ((Long)Response.GetField( Index, "PDIA", 'I' )).intValue();

			UserComment  = (String)Response.GetField( Index, "UCM", 'S' );
			SystemComment  = (String)Response.GetField( Index, "SCM", 'S' );
			LastModified = Response.FieldGetDate( Index, "LastModified" );

			int Size = ((Long)Response.GetField( Index, "RAWSize", 'I' )).intValue();
			final String FilePath = (String)Response.GetField( Index, "FilePath", 'S' );
			final String Hash = (String)Response.GetField( Index, "Hash", 'S' );

			// Presence is checked by field name alone, without the row index.
			if ( Response.FieldExists("PI") )
				PI =(double) Response.GetField( Index, "PI", 'F' );

			if ( Response.FieldExists("PD") )
				PD = ((Long)Response.GetField( Index, "PD", 'I' )).intValue();

			if ( Response.FieldExists("EDP") )
				EDP = ((Long)Response.GetField( Index, "EDP", 'I' )).intValue();


			// Fallback for values absent from the response. Note that EDP is stored under the key
			// ED_pc.
			INIStream s = new INIStream( SystemComment );
			s.OutSection("TestResults");
			if ( PI == 0 )
				PI = s.In( "PI", 0.0 );
			if ( PD == 0 )
				PD = s.In( "PD", 0 );
			if ( EDP == 0 )
				EDP = s.In( "ED_pc", 0 );
			SL = s.In( "SL", 0.0 );
		}
		catch ( Exception e )
		{
			MainUti.LogError( e, "Error handling IScriptResponse" );
		}
	}
}
