/*
 * Turns an incoming EPM workflow XML message into a VPM package document that uses the XPDL
 * namespace. parseEPMXML must run first. It reads these values into instance fields: the
 * correlation id, the starter, the command, the process and activity names, and the
 * ENOType/ENOValue pairs. It also stamps the process and activity ids with the current local time.
 * buildVPMXML then reads those fields to assemble a Package with a header, a participant, one
 * workflow process with its data fields, a single activity and an optional context attribute, and
 * returns it serialised by the inherited documentToString. Both methods take the same entry count,
 * which sizes the arrays they share.
 */
package ca.quavivex.EPMVPMInterop;

import ca.quavivex.GalException;
import ca.quavivex.lcalistener.MQCommXML;

import com.dassault_systemes.xmlparser.xmlutils.XMLReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The fields carry state from the parse call to the build call, so one instance holds one message
 * at a time; a later parse overwrites some fields and leaves others as they were.
 */
public class EPMToVPMMsg extends MQCommXML{


	/**
	 * The process id is the process name, "$" and the parse time, e.g. Review$5/3/2024-3:7:9; the
	 * activity id puts the activity name and another "$" between those two parts.
	 */
	public  String 	_wfProcessID;
	public 	String 	_wfProcessName;
	public 	String 	_wfActivityID;
	public 	String 	_wfActivityName;


	/**
	 * Copy of the activity id, written out as the activity's Description text.
	 */
	private String _wfActivityDesc;


	/**
	 * Set to Powered only when VPMCommand is exactly CreateAction; otherwise it keeps any earlier
	 * value, which is null on a new instance.
	 */
	private String _wfActivityStatus;

	/**
	 * Taken from the ENOValue that follows a %%CONTEXT type, after its first "UID" is rewritten;
	 * it stays null without one, and then no context attribute is built.
	 */
	private String _wfVPMContext;

	


	/**
	 * Holds the correlation id text, or a fixed failure message when the element or its first
	 * child is missing.
	 */
	public String _strActImplCorrelID;
	/**
	 * Used both as the participant id and as the activity performer; it is left unchanged when the
	 * Starter element is absent.
	 */
	private String _strStarter;

    /**
     * Parallel arrays whose length is the parse count, packed from index 0 with non-context
     * entries; unused tail slots stay null and buildVPMXML skips them.
     */
    private String[] _gsENOIOType;
    private String[] _gsENOIOValue;


	//to parse XML 
	public boolean parseEPMXML(String parmXMLData,int nCntENOIOMsg) throws IOException, SAXException, GalException 
	{
		Node nodeValue = null;
		NodeList nodeList = null;
		Node elementNode = null;
		Document domDoc = null;
		// Null or empty input is rejected with a GalException before any parsing starts.
		if(parmXMLData == null || "".equals(parmXMLData))
		{
			throw new GalException("Invalid objectUUID \n reason :UUID is null or empty");
		}
		try {
			
			System.out.println("Inside parseEPMXML()");
	

			// The string reaches the parser through an InputSource character stream; malformed XML
			// surfaces as a SAXException, which the catch below logs and rethrows.
			StringReader strreader = new StringReader(parmXMLData);
			InputSource isource = new InputSource();
			isource.setCharacterStream(strreader);
			XMLReader xML = new XMLReader();
			xML.parse(isource);
			domDoc= xML.getDocument();


			// Each lookup below reads only the first matching element and only the value of that
			// element's first child node.
			nodeList = domDoc.getElementsByTagName("ActImplCorrelID");

			
			if(nodeList!=null){
				nodeValue = null;
				elementNode = nodeList.item(0);		


				if(elementNode!=null)
					nodeValue = elementNode.getFirstChild();

				if(nodeValue!=null)	{
					_strActImplCorrelID = nodeValue.getNodeValue();
				}
				else
				{
					_strActImplCorrelID = "Failed to Get ActImplCorrelID Value";
				}
			}    


			nodeList = domDoc.getElementsByTagName("Starter");

			if(nodeList!=null){
				nodeValue = null;

				elementNode = nodeList.item(0);		

				if(elementNode!=null)
					nodeValue = elementNode.getFirstChild();

				if(nodeValue!=null) {
					_strStarter = nodeValue.getNodeValue();
				}
			}    

			String strVPMCommandTagValue = "";

			nodeList = domDoc.getElementsByTagName("VPMCommand");


			if(nodeList!=null)
			{
				nodeValue = null;

				elementNode = nodeList.item(0);		

				if(elementNode!=null){
					nodeValue = elementNode.getFirstChild();
				}

				if(nodeValue!=null)	{
					strVPMCommandTagValue=nodeValue.getNodeValue();
				}
				else
				{
					strVPMCommandTagValue="Failed to Read VPMCommand Tag";
				}
			}    
			// A missing VPMCommand yields the fallback text, which is longer than one character,
			// so it reaches the inner else; only a text of zero or one character reaches the outer
			// else.
			if (strVPMCommandTagValue.length()>1) {
				
				
				
				if(strVPMCommandTagValue.equals("CreateAction")) {
					
					_wfActivityStatus = "Powered";
				}
				else
				{
					System.out.println("VPMCommand is NULL");
				} 
			}
			else
			{
				System.out.println("VPMCommand Node is NULL");
			} 
			
			// One timestamp is taken here and shared by the process id and the activity id, so
			// both carry the same time.
			Date dd = new Date();
			GregorianCalendar dateCal = new GregorianCalendar();
			dateCal.setTime(dd);
			StringBuffer timeStamp = new StringBuffer();
			// MONTH is zero-based, so one is added, and the hour is on a 12-hour clock (1-12); for
			// example 5 March 2024 at 3:07:09 pm gives "5/3/2024-3:7:9".
			timeStamp.append(dateCal.get(GregorianCalendar.DAY_OF_MONTH))
			.append("/")
			.append(dateCal.get(GregorianCalendar.MONTH)+1)
			.append("/")
			.append(dateCal.get(GregorianCalendar.YEAR))
			.append("-")
			.append(((dateCal.get(GregorianCalendar.HOUR)+11)%12+1))
			.append(":")
			.append(dateCal.get(GregorianCalendar.MINUTE))
			.append(":")
			.append(dateCal.get(GregorianCalendar.SECOND));

			String timeStampValueMsg=timeStamp.toString();

			nodeList = domDoc.getElementsByTagName("_PROCESS");
			if(nodeList!=null)
			{
				nodeValue = null;

				elementNode = nodeList.item(0);		

				if(elementNode!=null){
					nodeValue = elementNode.getFirstChild();
				}
				if(nodeValue!=null)	{
					_wfProcessName = nodeValue.getNodeValue();
					
				}
			}    
			// When _PROCESS is missing, the name is null and string concatenation gives "null$"
			// followed by the timestamp.
			_wfProcessID=_wfProcessName+"$"+timeStampValueMsg;

			nodeList = domDoc.getElementsByTagName("_ACTIVITY");
			if(nodeList!=null)
			{
				nodeValue = null;

				elementNode = nodeList.item(0);		
				if(elementNode!=null){
					nodeValue = elementNode.getFirstChild();
				}
				if(nodeValue!=null)	{
					_wfActivityName = nodeValue.getNodeValue();
				}
				
				// The activity id is set only when an activity name was read; otherwise it keeps
				// its earlier value, and the description below copies that value.
				if (_wfActivityName!=null )
					{  _wfActivityID=_wfProcessName+"$"+ _wfActivityName +"$"+timeStampValueMsg; } 
			}    
			
		
			_wfActivityDesc = _wfActivityID;

			// The local arrays are published to the fields only after both loops finish, so an
			// exception in between leaves the earlier arrays in place; a negative count makes this
			// allocation throw.
			String[] _loc_gsENOIOType= new String[nCntENOIOMsg];
			String[] _loc_gsENOIOValue= new String[nCntENOIOMsg];

			nodeList = domDoc.getElementsByTagName("ENOType");
			int nlistCnt=0;
			if (nodeList!=null) nlistCnt=nodeList.getLength();

			boolean context_found=false;
			int nCNT_ENO=0;

			// Runs count times, not once per ENOType element; item returns null past the end, so
			// surplus counts are skipped and surplus elements ignored. Each pass writes at most
			// once, so the packed index stays within the array.
			for (int count=0;count<nCntENOIOMsg;count++)
			{
				if(nodeList!=null)
				{
					elementNode = nodeList.item(count);
					nodeValue = null;  
					if(elementNode!=null){
						nodeValue = elementNode.getFirstChild();
					}
					if (nodeValue!=null)
					{
						if (nodeValue.getNodeValue().compareTo("%%CONTEXT")==0){
							context_found = true;
						} else {
							_loc_gsENOIOType[nCNT_ENO++]=nodeValue.getNodeValue();
						}
					}
				}

			}



			nodeList = domDoc.getElementsByTagName("ENOValue");

			nCNT_ENO=0;
			// Values are packed the same way; while the flag is set, the first ENOValue with text
			// becomes the context and clears the flag. Example with count 3, types %%CONTEXT,
			// Part, Doc and values UID7, A, B: types become Part, Doc, null, values become A, B,
			// null and the context becomes PortalUID:/7.
			for (int count=0;count<nCntENOIOMsg;count++)
			{

				Node valueNode = nodeList.item(count);   
				if (valueNode!=null){
					Node valueText = valueNode.getFirstChild();
					if (valueText!=null)
					{
						if(context_found ==true){

							//changing UUID to PortalUID that VPM understand
							_wfVPMContext = valueText.getNodeValue().replaceFirst("UID", "PortalUID:/");
							System.out.println("Context to be send to VPM ="+ _wfVPMContext);

							context_found =false;
						}
						else 
						{	
							_loc_gsENOIOValue[nCNT_ENO++]=valueText.getNodeValue();
						}
					}
				}	
			}
			
			
			_gsENOIOType=_loc_gsENOIOType;
			_gsENOIOValue=_loc_gsENOIOValue;
			return true;


		}// end of try
		catch(IOException ie)
		{ 
			// Parse and read errors are logged and rethrown unchanged; the GalException from the
			// empty-input check is not caught here.
			System.out.println("IOException in parseXML ici:"+  ie.getLocalizedMessage() + " Message :" + ie.getMessage());

			throw ie;
		}    
		catch(SAXException sax)
		{
			System.out.println("SAXException in parseXML :"+  sax.getLocalizedMessage());
			throw sax;
		}

	}




	/**
	 * Must follow parseEPMXML on the same instance with a count no larger than the one used there,
	 * because the arrays read here were sized by that call and are null before any parse.
	 */
	public String buildVPMXML(int nCntENOIOMsg)
	{

		System.out.println("Inside buildXML()");
		XMLReader xML = new XMLReader();
		Document domDoc = xML.getDocument();
		Element domPackage = domDoc.createElement("Package");
		domPackage.setAttribute("Id","WFRTPackageId");
		domPackage.setAttribute("Name","WFRTPackageName");
		domPackage.setAttribute("xmlns:xpdl","http://www.wfmc.org/standards/doc/xpdl");

		Element domPackageHeader = domDoc.createElement("PackageHeader");
		Element domXPDLVersion = domDoc.createElement("XPDLVersion");
		Element domVendor = domDoc.createElement("Vendor");
		Element domCreated = domDoc.createElement("Created");
		Date dd = new Date();
		GregorianCalendar dateCal = new GregorianCalendar();
		dateCal.setTime(dd);
		StringBuffer sbTimeStampMsg = new StringBuffer();
		// Uses the parse stamp's layout but with dashes between day, month and year, e.g.
		// 5-3-2024-3:7:9; (HOUR+11)%12+1 shows hour 0 as 12.
		sbTimeStampMsg.append(dateCal.get(GregorianCalendar.DAY_OF_MONTH))
		.append("-")
		.append(dateCal.get(GregorianCalendar.MONTH)+1)
		.append("-")
		.append(dateCal.get(GregorianCalendar.YEAR))
		.append("-")
		.append(((dateCal.get(GregorianCalendar.HOUR)+11)%12+1))
		.append(":")
		.append(dateCal.get(GregorianCalendar.MINUTE))
		.append(":")
		.append(dateCal.get(GregorianCalendar.SECOND));


		String strTimeStamp = sbTimeStampMsg.toString();

		Text domCreatedTxt = domDoc.createTextNode(strTimeStamp);  
		Text domXPDLVersionTxt = domDoc.createTextNode("0.02");
		Text domVendorTxt = domDoc.createTextNode("ENOVIA_050803");

		domXPDLVersion.appendChild(domXPDLVersionTxt);
		domVendor.appendChild(domVendorTxt);
		domCreated.appendChild(domCreatedTxt);
		domPackageHeader.appendChild(domXPDLVersion);
		domPackageHeader.appendChild(domVendor);
		domPackageHeader.appendChild(domCreated);

		domPackage.appendChild(domPackageHeader);

		//particpants Node
		Element domParticipants = domDoc.createElement("Participants");
		Element domParticipant = domDoc.createElement("Participant");
		// The starter named here is also the activity's Performer further down.
		domParticipant.setAttribute("Id",_strStarter);
		Element domParticipantType = domDoc.createElement("ParticipantType");
		domParticipants.appendChild(domParticipant);
		domParticipantType.setAttribute("Type","HUMAN");
		domParticipant.appendChild(domParticipantType);
		domPackage.appendChild(domParticipants);

		//workflow process Node
		Element domWorkFlowProcesses = domDoc.createElement("WorkflowProcesses");
		Element domWorkFlowProcess = domDoc.createElement("WorkflowProcess");
		domWorkFlowProcess.setAttribute("Id",_wfProcessID);
		domWorkFlowProcess.setAttribute("Name",_wfProcessName);
		domWorkFlowProcesses.appendChild(domWorkFlowProcess);
		domPackage.appendChild(domWorkFlowProcesses);

		// Created here but appended only after the data fields are built, so the process children
		// come out in the order ProcessHeader, DataFields, Activities, ExtendedAttributes.
		Element domProcessHeader = domDoc.createElement("ProcessHeader");
		domProcessHeader.setAttribute("DurationUnit","D");

		//dataFields
		Element domDataFields = domDoc.createElement("DataFields");

		// Adds one DataField per slot whose type is non-null. Both arrays are packed from index 0,
		// so the type and value at the same index form a pair: the value becomes the field Id and
		// the type becomes the DeclaredType Id.
		for(int nI=0;nI<nCntENOIOMsg;nI++)
		{

			if (_gsENOIOType[nI]!=null)
			{
				Element domDataField = domDoc.createElement("DataField");

				Element domDeclaredType = domDoc.createElement("DeclaredType");
				domDeclaredType.setAttribute("Id",_gsENOIOType[nI]);

				domDataField.setAttribute("Id",_gsENOIOValue[nI]);
				
				Element domDataType = domDoc.createElement("DataType");
				Element domInitialValue = domDoc.createElement("InitialValue");
				Element domExtendedAttributes = domDoc.createElement("ExtendedAttributes");
				Element domExtendedAttribute = domDoc.createElement("ExtendedAttribute");
				// Every data field gets an externId attribute with an empty value.
				domExtendedAttribute.setAttribute("Name","externId");
				domExtendedAttribute.setAttribute("Value","");

				domDataFields.appendChild(domDataField);
				domDataField.appendChild(domDataType);
				domDataField.appendChild(domInitialValue);
				domDataField.appendChild(domExtendedAttributes);
				domExtendedAttributes.appendChild(domExtendedAttribute);

				domDataType.appendChild(domDeclaredType);

			}

		}
        
		domWorkFlowProcess.appendChild(domProcessHeader);
		domWorkFlowProcess.appendChild(domDataFields);

		// activities
		Element domActivities = domDoc.createElement("Activities");
		Element domActivity = domDoc.createElement("Activity");
		// Appended after ProcessHeader and DataFields, so Activities follows them in the output.
		domWorkFlowProcess.appendChild(domActivities);
		domActivity.setAttribute("Id",_wfActivityID);
		domActivity.setAttribute("Name",_wfActivityName);
		domActivities.appendChild(domActivity);
		Element domDescription = domDoc.createElement("Description");
		Text domDescriptionTxt = domDoc.createTextNode(_wfActivityDesc);
		domDescription.appendChild(domDescriptionTxt);
		domActivity.appendChild(domDescription);
		Element domImplementation = domDoc.createElement("Implementation");
		domActivity.appendChild(domImplementation);
		Element domNo = domDoc.createElement("No");
		domImplementation.appendChild(domNo);
		Element domPerformer = domDoc.createElement("Performer");
		Text domPerformerTxt = domDoc.createTextNode(_strStarter);
		domPerformer.appendChild(domPerformerTxt);
		domActivity.appendChild(domPerformer);
		Element domPriority = domDoc.createElement("Priority");
		Text domPriorityTxt = domDoc.createTextNode("LOW");
		domPriority.appendChild(domPriorityTxt);
		domActivity.appendChild(domPriority);
		Element domSimulationInformation = domDoc.createElement("SimulationInformation");
		domActivity.appendChild(domSimulationInformation);
		Element domCost = domDoc.createElement("Cost");
		domSimulationInformation.appendChild(domCost);
		Element domTimeEstimation = domDoc.createElement("TimeEstimation");
		domSimulationInformation.appendChild(domTimeEstimation);
		Element domDuration = domDoc.createElement("Duration");
		Text domDurationTxt = domDoc.createTextNode("0");
		domDuration.appendChild(domDurationTxt);
		domTimeEstimation.appendChild(domDuration);
		Element domActivityAttributes = domDoc.createElement("ExtendedAttributes");
		domActivity.appendChild(domActivityAttributes);

		//domActivity
		for(int nI=0;nI<nCntENOIOMsg;nI++)
		{
			// Each non-null value is repeated as an IN attribute on the activity, in array order,
			// ahead of the fixed status, externId and generation attributes.
			if (_gsENOIOValue[nI]!=null)
			{
				Element domInAttribute = domDoc.createElement("ExtendedAttribute");
				domInAttribute.setAttribute("Name","IN");
				domInAttribute.setAttribute("Value",_gsENOIOValue[nI]);
				domActivityAttributes.appendChild(domInAttribute);
			}
		}

		
		//domActivity attribute
		Element domStatusAttribute = domDoc.createElement("ExtendedAttribute");
		domStatusAttribute.setAttribute("Name","status");
		domStatusAttribute.setAttribute("Value",_wfActivityStatus);
		domActivityAttributes.appendChild(domStatusAttribute);
		
		Element domExternIdAttribute = domDoc.createElement("ExtendedAttribute");
		domExternIdAttribute.setAttribute("Name","externId");
		domExternIdAttribute.setAttribute("Value","");
		domActivityAttributes.appendChild(domExternIdAttribute);

		Element domGenerationAttribute = domDoc.createElement("ExtendedAttribute");
		domGenerationAttribute.setAttribute("Name","generation");
		domGenerationAttribute.setAttribute("Value","1");
		domActivityAttributes.appendChild(domGenerationAttribute);
		
		
		
		//process attribute
		Element domProcessAttributes = domDoc.createElement("ExtendedAttributes");
		// The process-level ExtendedAttributes element is always added, but it stays empty unless
		// a context was parsed.
		if(_wfVPMContext!=null)
		{
			
			Element domContextAttribute = domDoc.createElement("ExtendedAttribute");
			domContextAttribute.setAttribute("Name","context");
			domContextAttribute.setAttribute("Value",_wfVPMContext);
			domProcessAttributes.appendChild(domContextAttribute);
			}
		
		domWorkFlowProcess.appendChild(domProcessAttributes);

		// The root is attached only after the whole tree below it is built.
		domDoc.appendChild(domPackage);

		return documentToString(domDoc);
	}


}//end of class
