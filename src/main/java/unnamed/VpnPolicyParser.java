/*
 * Turns a policy XML string into a Profile, or null when the input is empty, malformed, not rooted
 * at Policy, or names another connection type. parse walks every Param by its name attribute:
 * account and policy fields go to a shared key-value store, connection fields to the Profile and a
 * VpnInfo. The VendorConfig entry, itself an XML string, goes to parseVendorConfig, which fills
 * the same two objects. VpnInfo joins the Profile as JSON only after all Params are read.
 */
package unnamed;

import android.text.TextUtils;

import com.zalrenex.maas360.android.maas360vpn.MaaS360SecureVpnApplication;
import com.zalrenex.maas360.android.maas360vpn.ui.model.VpnInfo;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VpnPolicyParser {
    public static final String TAG = "lo";

    /**
     * Returns the filled Profile only on the last line of the try; every rejection or exception
     * logs and returns null, never a partly filled Profile.
     */
    public Profile parse(String xmlData) {
        // TextUtils.isEmpty covers both null and "", so either returns null before any parser is
        // built.
        if (TextUtils.isEmpty(xmlData)) {
            Logger.info(TAG, "Cannot parse the empty xmlData");
            return null;
        } else {
            Profile vpnProfileEntity = new Profile();
            VpnInfo vpnInfo = new VpnInfo();
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                // Obtained before parsing; a failure here lands in the catch below and yields
                // null.
                KeyValueStore keyValueStore = ManagerFactory.getInstance()
                    .getKeyValueStore(MaaS360SecureVpnApplication.getInstance());
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                StringReader stringReader = new StringReader(xmlData);
                InputSource inputSource = new InputSource(stringReader);
                Document doc = documentBuilder.parse(inputSource);
                // Merges adjacent text nodes across the whole tree before any text is read.
                doc.getDocumentElement().normalize();
                //Validate xml is of Policy type or not
                if (!"Policy".equalsIgnoreCase(doc.getDocumentElement().getNodeName())) {
                    Logger.info(TAG, "Does not have Policy element.Cannot parse the XML data");
                    return null;
                }
                // Finds Param elements at any depth, in document order, so one nested inside
                // another element is read too; a repeated name overwrites the earlier value.
                NodeList nodeList = doc.getElementsByTagName("Param");
                for (int temp = 0; temp < nodeList.getLength(); temp++) {
                    Node nNode = nodeList.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;
                        // A missing name attribute reads as "" under DOM rules, so such Params are
                        // skipped along with empty names.
                        if (!TextUtils.isEmpty(eElement.getAttribute("name"))) {
                            String elementName = eElement.getAttribute("name");
                            if ("PolicySetName".equals(elementName)) {
                                // Store values are written only for non-empty text, so an empty
                                // Param leaves the earlier stored value in place.
                                if (!TextUtils.isEmpty(eElement.getTextContent())) {
                                    keyValueStore.put("policyName",
                                        eElement.getTextContent());
                                }
                            } else if ("PolicyVersion".equals(elementName)) {
                                if (!TextUtils.isEmpty(eElement.getTextContent())) {
                                    keyValueStore.put("policyVer",
                                        eElement.getTextContent());
                                }
                            } else if ("vpnConnectionName".equals(elementName)) {
                                // Unlike the store fields, Profile and VpnInfo setters take the
                                // text even when it is empty.
                                vpnProfileEntity.setConnectionName(eElement.getTextContent());
                            } else if ("vpnConnectionType".equals(elementName)) {
                                // Must match the expected string exactly, case included; any other
                                // value, even empty, rejects the policy with null. A policy with
                                // no such Param passes.
                                if (!"MaaS360VPN".equals(eElement.getTextContent())) {
                                    Logger.warning(TAG, "Vpn is of not maas360 type");
                                    return null;
                                }
                            } else if ("hostnameVPNServer".equals(elementName)) {
                                vpnInfo.setServerName(eElement.getTextContent());
                            } else if ("alwaysOnVPN".equals(elementName)) {
                                // Case-insensitive, so "TRUE" or "True" give true; any other text,
                                // including empty, gives false.
                                vpnInfo.setAlwaysOn(
                                    eElement.getTextContent().equalsIgnoreCase("true"));
                            } else if ("allowedApps".equals(elementName)) {
                                vpnInfo.setAllowedApps(eElement.getTextContent());
                            } else if ("disallowedApps".equals(elementName)) {
                                vpnInfo.setDisAllowedApps(eElement.getTextContent());
                            } else if ("VendorConfig".equals(elementName)) {
                                // The text is parsed as its own XML document, so the vendor config
                                // must sit escaped or in CDATA inside the Param. Its failures are
                                // logged inside parseVendorConfig and do not stop this loop.
                                parseVendorConfig(eElement.getTextContent(), vpnProfileEntity,
                                    vpnInfo);
                            } else if ("cert".equals(elementName)) {
                                vpnProfileEntity.setCert(eElement.getTextContent());
                            } else if ("key".equals(elementName)) {
                                vpnProfileEntity.setKey(eElement.getTextContent());
                            } else if ("tlsAuth".equals(elementName)) {
                                // tlsAuth can also come from the vendor config; whichever is
                                // processed later in the document sets the final value.
                                vpnProfileEntity.setTlsAuth(eElement.getTextContent());
                            } else if ("BILLING_ID".equals(elementName)) {
                                if (!TextUtils.isEmpty(eElement.getTextContent())) {
                                    keyValueStore.put("accountNumber",
                                        eElement.getTextContent());
                                }
                            } else if ("DeviceName".equals(elementName)) {
                                if (!TextUtils.isEmpty(eElement.getTextContent())) {
                                    keyValueStore.put("deviceName",
                                        eElement.getTextContent());
                                }
                            } else if ("CSN".equals(elementName)) {
                                if (!TextUtils.isEmpty(eElement.getTextContent())) {
                                    keyValueStore.put("csnNumber",
                                        eElement.getTextContent());
                                }
                            } else if ("Username".equals(elementName)) {
                                if (!TextUtils.isEmpty(eElement.getTextContent())) {
                                    keyValueStore.put("userName",
                                        eElement.getTextContent());
                                }
                            }

                        }
                    }
                }
                Logger.info(TAG, "Successfully parsed xmlData");
                // VpnInfo is serialized only here, so any change to vpnInfo must happen before
                // this line to reach the Profile.
                vpnProfileEntity.setVpnInfoJson(vpnInfo.toJson());
                return vpnProfileEntity;
            } catch (Exception e) {
                // Parser, store and DOM exceptions all end here with null.
                Logger.error(TAG, e.getMessage());
                return null;
            }
        }
    }

    /**
     * Updates both objects in place and returns nothing, so the caller cannot tell whether it
     * succeeded.
     */
    public final void parseVendorConfig(String xmlData, Profile vpnProfileEntity, VpnInfo vpnInfo) {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            StringReader stringReader = new StringReader(xmlData);
            InputSource inputSource = new InputSource(stringReader);
            Document doc = documentBuilder.parse(inputSource);
            doc.getDocumentElement().normalize();
            //Validate xml is of ConfigData type or not
            if (!("configdata".equalsIgnoreCase(doc.getDocumentElement().getNodeName()))) {
                Logger.warning(TAG,
                    "Does not have ConfigData element.Cannot parse the vendor config XML data");
                return;
            }
            // Only direct children of the root are read, unlike the descendant search in parse;
            // deeper elements with these tag names are ignored.
            NodeList nodeList = doc.getDocumentElement().getChildNodes();
            // Applied only once the root is accepted; a vpnType child replaces it, so a config
            // without one yields the device-level type.
            vpnInfo.setVpnType(VpnInfo.VPN_TYPE_DEVICE_LEVEL);
            for (int temp = 0; temp < nodeList.getLength(); temp++) {
                Node nNode = nodeList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    if ("vpnType".equals(eElement.getTagName())) {
                        // Any text is taken, even empty, and replaces the default.
                        vpnInfo.setVpnType(eElement.getTextContent());
                    } else if ("caCert".equals(eElement.getTagName())) {
                        vpnProfileEntity.setCaCert(eElement.getTextContent());
                    } else if ("tlsAuth".equals(eElement.getTagName())) {
                        // Overrides or is overridden by the tlsAuth Param in parse, depending on
                        // document order.
                        vpnProfileEntity.setTlsAuth(eElement.getTextContent());
                    } else if ("ports".equals(eElement.getTagName())) {
                        vpnInfo.setPort(eElement.getTextContent());
                    } else if ("ttlMins".equals(eElement.getTagName())) {
                        vpnInfo.setMaxDurationInMins(eElement.getTextContent());
                    } else if ("compLzo".equals(eElement.getTagName())) {
                        vpnInfo.setCompLzo(eElement.getTextContent());
                    } else if ("fragment".equals(eElement.getTagName())) {
                        vpnInfo.setFragment(eElement.getTextContent());
                    } else if ("inactivityMins".equals(eElement.getTagName())) {
                        // Empty text keeps whatever inactivity value VpnInfo already holds.
                        if (!TextUtils.isEmpty(eElement.getTextContent())) {
                            vpnInfo.setInActiveInMins(eElement.getTextContent());
                        }
                    }
                }
            }
            Logger.info(TAG, "Successfully parsed vendorConfigData");
        } catch (Exception e) {
            // Swallowed so parse carries on; fields set before the failure stay set.
            Logger.error(TAG, "Exception in parsing vendor config data");
        }
    }
}
