package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.FeedSimulation;
import com.melnodor.sbfs1.FieldSimulation;
import com.melnodor.sbfs1.GeneratorKind;
import com.melnodor.sbfs1.StreamSimulation;
import com.melnodor.sbfs1.feedSim1Factory;
import com.melnodor.sbfs1.feedSim1Package;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>. The meta objects are built in code: the classes and
 * enums get the classifier IDs of {@link feedSim1Package} (the order the model switch relies on), and each
 * class's features get the feature IDs in the order they are added here.
 * @generated
 */
public class feedSim1PackageImpl extends EPackageImpl implements feedSim1Package {
	/**
	 * Creates the package, registered under {@link feedSim1Package#eNS_URI} with its factory.
	 * @generated
	 */
	private feedSim1PackageImpl() {
		super(eNS_URI, feedSim1Factory.eINSTANCE);
	}

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model; used by {@link feedSim1Package#eINSTANCE}.
	 * @generated
	 */
	public static feedSim1Package init() {
		if (isInited) {
			return (feedSim1Package)EPackage.Registry.INSTANCE.getEPackage(feedSim1Package.eNS_URI);
		}
		Object registeredPackage = EPackage.Registry.INSTANCE.get(eNS_URI);
		feedSim1PackageImpl thePackage = registeredPackage instanceof feedSim1PackageImpl ? (feedSim1PackageImpl)registeredPackage : new feedSim1PackageImpl();
		isInited = true;
		thePackage.createPackageContents();
		thePackage.initializePackageContents();
		thePackage.freeze();
		EPackage.Registry.INSTANCE.put(feedSim1Package.eNS_URI, thePackage);
		return thePackage;
	}

	public EClass getFeedSimulation() {
		return (EClass)getEClassifiers().get(FEED_SIMULATION);
	}

	public EClass getStreamSimulation() {
		return (EClass)getEClassifiers().get(STREAM_SIMULATION);
	}

	public EClass getFieldSimulation() {
		return (EClass)getEClassifiers().get(FIELD_SIMULATION);
	}

	public EEnum getGeneratorKind() {
		return (EEnum)getEClassifiers().get(GENERATOR_KIND);
	}

	/**
	 * @generated
	 */
	public feedSim1Factory getfeedSim1Factory() {
		return (feedSim1Factory)getEFactoryInstance();
	}

	/**
	 * @generated
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package, in classifier ID order.
	 * @generated
	 */
	public void createPackageContents() {
		if (isCreated) {
			return;
		}
		isCreated = true;
		for (int id = FEED_SIMULATION; id <= FIELD_SIMULATION; id++) {
			createEClass(id);
		}
		for (int id = GENERATOR_KIND; id <= GENERATOR_KIND; id++) {
			createEEnum(id);
		}
	}

	/**
	 * @generated
	 */
	private boolean isInitialized = false;

	/**
	 * Completes the initialization of the package and its meta-model.
	 * @generated
	 */
	public void initializePackageContents() {
		if (isInitialized) {
			return;
		}
		isInitialized = true;

		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		EcorePackage ecore = EcorePackage.eINSTANCE;
		EClass c;

		c = initEClass(getFeedSimulation(), FeedSimulation.class, "FeedSimulation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		attribute(c, ecore.getEString(), "application", null, 1, !IS_TRANSIENT);
		containment(c, getStreamSimulation(), "streams", -1);

		c = initEClass(getStreamSimulation(), StreamSimulation.class, "StreamSimulation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		attribute(c, ecore.getEString(), "name", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEDouble(), "rate", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getELong(), "maxTuples", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEString(), "dataFile", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEInt(), "timestampColumn", null, 1, !IS_TRANSIENT);
		containment(c, getFieldSimulation(), "fields", -1);

		c = initEClass(getFieldSimulation(), FieldSimulation.class, "FieldSimulation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		attribute(c, ecore.getEString(), "name", null, 1, !IS_TRANSIENT);
		attribute(c, getGeneratorKind(), "generator", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEDouble(), "min", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEDouble(), "max", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEDouble(), "increment", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEString(), "value", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEString(), "values", null, -1, !IS_TRANSIENT);
		attribute(c, ecore.getEDouble(), "nullProbability", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEInt(), "column", null, 1, !IS_TRANSIENT);

		initEEnum(getGeneratorKind(), GeneratorKind.class, "GeneratorKind");
		for (Enumerator literal : GeneratorKind.VALUES) {
			addEEnumLiteral(getGeneratorKind(), literal);
		}

		createResource(eNS_URI);
	}

	/**
	 * Adds the next attribute to a class; upperBound is 1, or -1 for a list.
	 * @generated NOT
	 */
	private void attribute(EClass owner, EClassifier type, String name, String defaultValue, int upperBound, boolean isTransient) {
		int id = owner.getEStructuralFeatures().size();
		createEAttribute(owner, id);
		initEAttribute((EAttribute)owner.getEStructuralFeatures().get(id), type, name, defaultValue, 0, upperBound, owner.getInstanceClass(),
			isTransient, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
	}

	/**
	 * Adds the next containment reference to a class; upperBound is 1, or -1 for a list.
	 * @generated NOT
	 */
	private void containment(EClass owner, EClassifier type, String name, int upperBound) {
		int id = owner.getEStructuralFeatures().size();
		createEReference(owner, id);
		initEReference((org.eclipse.emf.ecore.EReference)owner.getEStructuralFeatures().get(id), type, null, name, null, 0, upperBound,
			owner.getInstanceClass(), !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
			IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
	}

} // feedSim1PackageImpl
