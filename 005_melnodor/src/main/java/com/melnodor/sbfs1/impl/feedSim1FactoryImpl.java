package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.FeedSimulation;
import com.melnodor.sbfs1.FieldSimulation;
import com.melnodor.sbfs1.StreamSimulation;
import com.melnodor.sbfs1.feedSim1Factory;
import com.melnodor.sbfs1.feedSim1Package;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 * @generated
 */
public class feedSim1FactoryImpl extends EFactoryImpl implements feedSim1Factory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static feedSim1Factory init() {
		try {
			feedSim1Factory theFactory = (feedSim1Factory)EPackage.Registry.INSTANCE.getEFactory(feedSim1Package.eNS_URI);
			if (theFactory != null) {
				return theFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new feedSim1FactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * @generated
	 */
	public feedSim1FactoryImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case feedSim1Package.FEED_SIMULATION: return createFeedSimulation();
			case feedSim1Package.STREAM_SIMULATION: return createStreamSimulation();
			case feedSim1Package.FIELD_SIMULATION: return createFieldSimulation();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	/**
	 * The package's only data types are its enums: a value is read by its literal.
	 * @generated
	 */
	@Override
	public Object createFromString(EDataType eDataType, String initialValue) {
		if (eDataType instanceof EEnum) {
			EEnumLiteral literal = ((EEnum)eDataType).getEEnumLiteralByLiteral(initialValue);
			if (literal == null) {
				throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
			}
			return literal.getInstance();
		}
		throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
	}

	/**
	 * @generated
	 */
	@Override
	public String convertToString(EDataType eDataType, Object instanceValue) {
		if (eDataType instanceof EEnum) {
			return instanceValue == null ? null : instanceValue.toString();
		}
		throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
	}

	public FeedSimulation createFeedSimulation() {
		return new FeedSimulationImpl();
	}

	public StreamSimulation createStreamSimulation() {
		return new StreamSimulationImpl();
	}

	public FieldSimulation createFieldSimulation() {
		return new FieldSimulationImpl();
	}

	/**
	 * @generated
	 */
	public feedSim1Package getfeedSim1Package() {
		return (feedSim1Package)getEPackage();
	}

} // feedSim1FactoryImpl
