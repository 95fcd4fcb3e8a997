package com.jalvilia.rapiddeploy.domain.websphere7.iip;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.namespace.QName;

/**
 * The XmlRegistry factory through which JAXB finds the element declarations for this package.
 */
@XmlRegistry
public class ObjectFactory
    implements Serializable
{

	private static final long serialVersionUID = -4404678865677663021L;
	/**
	 * Every QName uses the empty namespace, matching the unqualified element names the classes
	 * declare.
	 */
	private final static QName _ContributionId_QNAME = new QName("", "contributionId");
    private final static QName _BuildID_QNAME = new QName("", "buildID");
    private final static QName _SubId_QNAME = new QName("", "subId");
    private final static QName _BuildTime_QNAME = new QName("", "buildTime");
    private final static QName _BuildDate_QNAME = new QName("", "buildDate");
    private final static QName _RefreshPack_QNAME = new QName("", "refreshPack");
    private final static QName _FixPack_QNAME = new QName("", "fixPack");
    private final static QName _Release_QNAME = new QName("", "release");
    private final static QName _RelativeLocation_QNAME = new QName("", "relativeLocation");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.jalvilia.rapiddeploy.domain.websphere7.iip
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link InstallFactoryVersion }
     * 
     */
    public InstallFactoryVersion createInstallFactoryVersion() {
        return new InstallFactoryVersion();
    }

    /**
     * Create an instance of {@link ContributionLocationsWithinIIP }
     * 
     */
    public ContributionLocationsWithinIIP createContributionLocationsWithinIIP() {
        return new ContributionLocationsWithinIIP();
    }

    /**
     * Create an instance of {@link Applicability }
     * 
     */
    public Applicability createApplicability() {
        return new Applicability();
    }

    /**
     * Create an instance of {@link ContributionLocation }
     * 
     */
    public ContributionLocation createContributionLocation() {
        return new ContributionLocation();
    }

    /**
     * Create an instance of {@link Version }
     * 
     */
    public Version createVersion() {
        return new Version();
    }

    /**
     * Create an instance of {@link Platform }
     * 
     */
    public Platform createPlatform() {
        return new Platform();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "contributionId")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createContributionId(String value) {
        // Passing null as the scope makes this a global element declaration.
        return new JAXBElement<String>(_ContributionId_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "buildID")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createBuildID(String value) {
        return new JAXBElement<String>(_BuildID_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BigInteger }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "subId")
    public JAXBElement<BigInteger> createSubId(BigInteger value) {
        return new JAXBElement<BigInteger>(_SubId_QNAME, BigInteger.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "buildTime")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createBuildTime(String value) {
        return new JAXBElement<String>(_BuildTime_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "buildDate")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createBuildDate(String value) {
        return new JAXBElement<String>(_BuildDate_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BigInteger }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "refreshPack")
    public JAXBElement<BigInteger> createRefreshPack(BigInteger value) {
        return new JAXBElement<BigInteger>(_RefreshPack_QNAME, BigInteger.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BigInteger }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "fixPack")
    public JAXBElement<BigInteger> createFixPack(BigInteger value) {
        return new JAXBElement<BigInteger>(_FixPack_QNAME, BigInteger.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BigInteger }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "release")
    public JAXBElement<BigInteger> createRelease(BigInteger value) {
        return new JAXBElement<BigInteger>(_Release_QNAME, BigInteger.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "relativeLocation")
    public JAXBElement<String> createRelativeLocation(String value) {
        return new JAXBElement<String>(_RelativeLocation_QNAME, String.class, null, value);
    }

}
