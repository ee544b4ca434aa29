/*
 * Turns a VPM workflow package message back into an EPM message. parseVPMXML reads the process and
 * activity ids and names, the activity description, the externId and status attributes, the
 * process context, and each DataField's declared type and first attribute value. It stores these
 * in vpmData and _vData, along with the entry count. buildEPMXML then loads an XML template from
 * the classpath and uses InsertTag to place values after fixed opening tags, escaping each value
 * first: the correlation id, the action id, the status, an optional loop-exit flag and the
 * ENOType/ENOValue lists. GetExtendedAttribute offers another way to fill vpmData from a single
 * ExtendedAttributes node.
 */
package ca.quavivex.EPMVPMInterop;

import ca.quavivex.GalException;
import ca.quavivex.lcalistener.MQCommXML;

import com.dassault_systemes.xmlparser.xmlutils.XMLReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class VPMToEPMMsg extends MQCommXML{

	/**
	 * The count set by parseVPMXML and read later by buildEPMXML on the same instance.
	 */
	private int nCntENOIOMsg =0;
	
	private String wfProcessID; 
	private String wfProcessName; 
	public  	String	wfActivityID; 
	private String wfActivityName;
	/**
	 * Text of the first Description element; Finish together with status Complete makes
	 * buildEPMXML set the loop-exit flag.
	 */
	public 	String	wfActivityDesc;
	public  String	strExternalAttributes;
	/**
	 * Action data read from the message: the context, externId as the action id, and the status;
	 * each stays null until a matching attribute is parsed.
	 */
	public class vpmDataSturcture {
		public String sContext;
		public String sVPMActionId;
		public String sVPMActionDesc;
		public String sVPMActionStatus;
	}
	
	public vpmDataSturcture vpmData=new vpmDataSturcture();
	/**
	 * DataField n of the message goes to slot n; slot 0 keeps its empty defaults.
	 */
	public vpmIOData[] _vData;
	
	/**
	 * The ampersand is replaced first, so the entities added by the later replacements are not
	 * escaped again; e.g. a<b&c becomes a&lt;b&amp;c. Null passes through, and InsertTag treats it
	 * as nothing to insert.
	 */
	private static String escapeXmlText(String value) {
		if (value == null) return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Inserts InsertStr right after the first occurrence of the tag; a null argument or a missing
	 * tag is logged and mainStr is returned unchanged.
	 */
	public String InsertTag(String mainStr,String InsertStr,String sTagToInsertAfter){
	int nTagAt = (mainStr==null || InsertStr==null || sTagToInsertAfter==null) ? -1 : mainStr.indexOf(sTagToInsertAfter);
	if(nTagAt<0) {
		System.out.println("Failure in XML Tag insertion");
		return mainStr;
	}

		// Example: mainStr <a><b></b></a>, InsertStr x and tag <b> give nTagAt 3, a first half of
		// <a><b> and the result <a><b>x</b></a>.
		String sFirstHalf=mainStr.substring(0, nTagAt+sTagToInsertAfter.length());
		if(sFirstHalf!=null) {
			String sLastHalf=mainStr.substring(sFirstHalf.length(),mainStr.length());
			mainStr=sFirstHalf+InsertStr+sLastHalf;
		}

		return mainStr;
	}
	
	/**
	 * args[0] must hold the correlation id; called before parseVPMXML, the count is 0 and no ENO
	 * entries are emitted.
	 */
	public String buildEPMXML(String args[])throws IOException{
		// The leading slash resolves from the classpath root; if the resource is absent,
		// getResourceAsStream returns null and building the reader throws NullPointerException.
		String resourcePath = "/EPM-VPMInterop/Messages/EPMMessageStruct.xml";
		System.out.println("resource is : " + resourcePath);
		String line = "";
		StringBuffer strBuilder = null;
		try {
			System.out.println("Reading resource file");
			BufferedReader bufReader = new BufferedReader(
														new InputStreamReader(
															this.getClass().getResourceAsStream(resourcePath)
														)
													);
			strBuilder = new StringBuffer();
			// readLine drops line terminators, so the template is joined into a single line.
			while((line = bufReader.readLine()) != null) {
				strBuilder.append(line);
				
			}
			bufReader.close();
		} catch(IOException ioe) {
			throw ioe;
		}
		// Every & in the template is escaped before any insertion, so values already escaped by
		// escapeXmlText are not escaped a second time.
		String sEPMMsg=strBuilder.toString().replaceAll("&", "&amp;");
		
		// Each value goes right after the first occurrence of its opening tag; a missing tag or a
		// null value leaves the message unchanged.
		sEPMMsg= InsertTag(sEPMMsg, escapeXmlText(args[0]), "<ActImplCorrelID>");
		sEPMMsg= InsertTag(sEPMMsg, escapeXmlText(vpmData.sVPMActionId), "<VPMCOObjectPortalUUID>");
		sEPMMsg= InsertTag(sEPMMsg, escapeXmlText(vpmData.sVPMActionStatus), "<VPMCOStatus>");
	
		if (wfActivityDesc!=null&& wfActivityDesc.compareTo("Finish")==0  ){
			if( vpmData.sVPMActionStatus!=null && vpmData.sVPMActionStatus.compareTo("Complete")==0) {
			System.out.println("Decider Activity Finished");
			sEPMMsg= InsertTag(sEPMMsg, "true", "<VPMLoopExit>");
			System.out.println("Please check message "+ sEPMMsg);
			
			}
		}	
	String sENOTypes ="";
	String sENOValues ="";
		boolean bTagFetched=false;
		// Builds both lists with the context slot first, then slots 1 to count-1 of _vData,
		// replacing the first PortalUID:/ in each value with UID. Example: count 3, context
		// PortalUID:/7, slot 1 Part with PortalUID:/a, slot 2 Doc with PortalUID:/b. This gives
		// three ENOType elements followed by three ENOValue elements holding UID7, UIDa and UIDb.
		for(int i=0;i<nCntENOIOMsg;i++){
		
			 String sENOValue="";
			 String sENOType="";
			if (bTagFetched==false){
			// the first entry carries the process context
			bTagFetched=true;
			 // The first entry is always the context slot; an empty context still emits empty
			 // ENOType and ENOValue elements, as does a missing one.
			 if(vpmData.sContext!=null && vpmData.sContext.length()>=1){
			 	sENOType="%%CONTEXT";
			 	sENOValue=vpmData.sContext.replaceFirst("PortalUID:/", "UID");
			 }
			 sENOTypes =  "<ENOType>" + escapeXmlText(sENOType) + "</ENOType>";
			 sENOValues =  "<ENOValue>" + escapeXmlText(sENOValue) + "</ENOValue>";
			}
			else{
			// Slots never reached by a DataField keep their empty-string defaults and produce
			// empty elements.
			String sdType= _vData[i].getType();
			System.out.println("<ENOType> value filling");
			sENOTypes =  sENOTypes +	"<ENOType>" + escapeXmlText(sdType) + "</ENOType>";
			String sdUUID = _vData[i].getUUID();
			sdUUID=sdUUID.replaceFirst("PortalUID:/", "UID");
			sENOValues =  sENOValues +	"<ENOValue>" + escapeXmlText(sdUUID) + "</ENOValue>";
			}

		}

		 // Types and values are inserted after <ENOIO> as one string, all types before all values.
		 sEPMMsg= InsertTag(sEPMMsg, sENOTypes + sENOValues, "<ENOIO>");
		return sEPMMsg;
	}
	
	
	/**
	 * Copies status, externId and context from the Name and Value attributes of the node's
	 * children into vpmData; a repeated Name overwrites the earlier value, and the method always
	 * returns true.
	 */
	public boolean GetExtendedAttribute(Node extendAttributesNode)	{
		String NodeName;
		Node childNode=null;
		NodeList children = extendAttributesNode.getChildNodes();
		int nXMLChildCount = children.getLength();
		System.out.println("Inside GetExtendedAttribute  " + nXMLChildCount);
		
		// The loop runs up to and including the child count; item returns null past the end, and
		// the null check skips that pass.
		for(int index = 0; index <= nXMLChildCount; 
					++index) {
				String sname="";
					childNode = children.item(index);
					if (null != childNode) 
					{
						NodeName = childNode.getNodeName();
						
						// Text children leave sname empty, so none of the name checks match them;
						// every other child must carry Name and Value attributes, or getNamedItem
						// yields null and the call throws.
						if(NodeName.compareToIgnoreCase("#text")==0 ) {
							System.out.println("Bad character" + NodeName);
							}
						else
							sname=  childNode.getAttributes().getNamedItem("Name").getNodeValue();
							if(sname.compareTo("status")==0){
								vpmData.sVPMActionStatus = childNode.getAttributes().getNamedItem("Value").getNodeValue();
							System.out.println("get status " + vpmData.sVPMActionStatus);	
							}else if (sname.compareTo("externId")==0){
								vpmData.sVPMActionId = childNode.getAttributes().getNamedItem("Value").getNodeValue();
							}
							else if (sname.compareTo("context")==0){
								vpmData.sContext = childNode.getAttributes().getNamedItem("Value").getNodeValue();
							System.out.println("get Context " + vpmData.sContext);
							}
					
					}
				}
		
			return true;
	}
	
	public boolean parseVPMXML(String parmXMLData,int nCntMsg) 	throws IOException, SAXException, GalException 	{
	
		// Null or empty input is rejected before any parsing, as in the EPM-side parser.
		if(parmXMLData == null || "".equals(parmXMLData))
		{
			throw new GalException("Invalid objectUUID \n reason :UUID is null or empty");
		}
		try {
			StringReader strreader = new StringReader(parmXMLData);
			InputSource isource = new InputSource();
			isource.setCharacterStream(strreader);
			XMLReader xML = new XMLReader();
			xML.parse(isource);
			Document domDoc = xML.getDocument();
			
			//Fetching parent node information
			
			Node parentNode = domDoc.getElementsByTagName("WorkflowProcess").item(0);
			
			wfProcessID =((Element)parentNode).getAttribute("Id");
			wfProcessName = ((Element)parentNode).getAttribute("Name");
			
			System.out.println("WorkflowProcess Process ID: "+wfProcessID);
			System.out.println("WorkflowProcess Process Name: "+wfProcessName);
			
			
	
			nCntENOIOMsg = nCntMsg;
			// The array is sized count+1 and every slot is filled; buildEPMXML emits slots 1 to
			// count-1.
			_vData		 = new vpmIOData[nCntENOIOMsg+1];
			
			for (int nSlot =0 ; nSlot <= nCntENOIOMsg ; nSlot++)
				{
					_vData[nSlot] = new vpmIOData();
					
				}	
			
			Node activityNode = domDoc.getElementsByTagName("Activity").item(0);
			
			wfActivityID =((Element)activityNode).getAttribute("Id");
			wfActivityName = ((Element)activityNode).getAttribute("Name");
			
			System.out.println("WorkflowProcess Activity ID: "+wfActivityID);
			System.out.println("WorkflowProcess Activity Name: "+wfActivityName);
			// The text of the first Description element; an empty one gives "".
			wfActivityDesc= domDoc.getElementsByTagName("Description").item(0).getTextContent();
			System.out.println("WorkflowProcess Activity Desc: "+wfActivityDesc);
			int nXMLCount=0;
			
			// Scans every ExtendedAttribute in the whole document in document order, so the last
			// externId and the last status win; the process context is read separately below.
			NodeList childNodes= domDoc.getElementsByTagName("ExtendedAttribute");	
			int nAttrCount = childNodes.getLength();
			for (int i = 0; i < nAttrCount; i++) {
					Element extendedElement = (Element)childNodes.item(i);
					String sName = extendedElement.getAttribute("Name");
					String sValue= extendedElement.getAttribute("Value");
					if (sName.compareTo("externId")==0 ){ 
						vpmData.sVPMActionId=sValue;
						
					}
					else if (sName.compareTo("status")==0 ){ 
					vpmData.sVPMActionStatus=sValue;
					}
					System.out.println("WorkflowProcess ExtendedAttribute Status: "+sName);
					System.out.println("WorkflowProcess Activity ExtendedAttribute externId : "+sValue);
				
			}
			
			
			// Walks only the direct children of the first WorkflowProcess: DataFields fills _vData
			// and the process-level ExtendedAttributes sets the context.
			NodeList children = parentNode.getChildNodes();
			nXMLCount = children.getLength();
			
			for(int index = 0; index < nXMLCount; 
					++index) {
					Node childNode = children.item(index);
					String nodeName = childNode.getNodeName();
					if (nodeName.compareTo("DataFields") == 0 )	{
							NodeList children_0 = childNode.getChildNodes();
							int nXMLCount_0 = children_0.getLength();	
							int nDataField = 0;
								for(int uu = 0; uu < nXMLCount_0; ++uu) {
									Node childNode_0 = children_0.item(uu);
									if ( null != childNode_0) {
										String nodeName_0 = childNode_0.getNodeName();
										if (nodeName_0.compareTo("DataField") == 0) {
											// nDataField starts at 1; a message with more than
											// nCntMsg DataFields indexes past the array and
											// throws.
											nDataField++;
											NodeList dataFieldChildren = childNode_0.getChildNodes();
											int nXMLCount_1 = dataFieldChildren.getLength();
											for(int xx = 0; xx < nXMLCount_1; ++xx) {
												Node childNode_1 = dataFieldChildren.item(xx);
												if(null != childNode_1){
													String nodeName_1 = childNode_1.getNodeName();
						
													if (nodeName_1.compareTo("DataType") == 0) {
														String nodeValue_2;
														// The DeclaredType element, with or without
														// whitespace text around it.
														Node declaredTypeNode = ((Element)childNode_1).getElementsByTagName("DeclaredType").item(0);
														if(null != declaredTypeNode){
															nodeValue_2= declaredTypeNode.getAttributes().getNamedItem("Id").getNodeValue();
															// DataFields are numbered from 1, since slot 0 of
															// _vData holds the context.
															_vData[nDataField].setType(nodeValue_2);
														System.out.println("Declare Type = " + nodeValue_2+ nDataField);
														}
														
													}
													else if (nodeName_1.compareTo("ExtendedAttributes") == 0) {
														NodeList children_1= childNode_1.getChildNodes();
														int nXMLChildCount_1 = children_1.getLength();
														// The first element child's Value becomes the slot's
														// UUID, and the loop stops at the first non-null
														// value.
														for(int nAttr = 0; nAttr < nXMLChildCount_1; nAttr++) {
															Node attributeNode = children_1.item(nAttr);
															String NodeName = attributeNode.getNodeName();
															if(NodeName.compareTo("#text")!=0 ) {
																String nodeValue=  attributeNode.getAttributes().getNamedItem("Value").getNodeValue();
																System.out.println("WorkflowProcess Context : "+nodeValue);
																if (nodeValue!=null ){
																	_vData[nDataField].setUUID(nodeValue);
																	break;
																}
															}
														}
													}
												}//end of (null != childNode_1)
												}//end of for(int xx = 0; xx < nXMLCount_1; ++xx)
											}
											
										}
									}
									
								}
					else if(nodeName.compareTo("ExtendedAttributes") == 0 ) {
								            
						// The first ExtendedAttribute, with or without whitespace text before it; an
						// empty ExtendedAttributes sets no context.
						Node childNode_1 = ((Element)childNode).getElementsByTagName("ExtendedAttribute").item(0);
						if(null != childNode_1) {
							String sname=  childNode_1.getAttributes().getNamedItem("Name").getNodeValue();
							String sValue= childNode_1.getAttributes().getNamedItem("Value").getNodeValue();
							if(sname.compareTo("context")==0  ) {
								
								vpmData.sContext = sValue;
								}
						}
							System.out.println("WorkflowProcess Context : "+vpmData.sContext);
						}
				}
		
			    return true;
		}// end of try
		catch(IOException ie)
		{ 
			System.out.println("IOException in parseXML ici:"+  ie.getLocalizedMessage() + " Message :" + ie.getMessage());

			throw ie;
		}    
		catch(SAXException sax)
		{
			System.out.println("SAXException in parseXML :"+  sax.getLocalizedMessage());
			throw sax;
		}
	}
}
