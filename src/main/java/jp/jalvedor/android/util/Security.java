package jp.jalvedor.android.util;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods.
 */
public class Security {

	/**
	 * Generates a PublicKey instance from a string containing a Base64 - encoded public key.
	 */
	private static PublicKey parsePublicKey (String sPublicKey) {
		String sAlg = "RSA";
		PublicKey kReturn = null;
		try {
			// Bad Base64 and a key that is not an X.509-encoded RSA key both surface as
			// IllegalArgumentException.
			byte[] arrBytes = Base64.decode(sPublicKey, Base64.DEFAULT);
			KeyFactory factory = KeyFactory.getInstance(sAlg);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(arrBytes);
			kReturn = factory.generatePublic(spec);
		}
		catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		catch (InvalidKeySpecException e) {
			throw new IllegalArgumentException(e);
		}
		return kReturn;
	}
	
	/**
	 * Verifies that the data was signed with the given signature.
	 * @param sKeyBase64 The public key to verify the data, encoded in Base64.
	 * @param sSignedData The signed string (signed, not encrypted)
	 * @param sSignature The signature for the data, encoded in Base64.
	 * @return true if all arguments are non-empty and the signature matches
	 */
	public static boolean verify(String sKeyBase64, String sSignedData, String sSignature) {
		boolean bReturn = false;
		if (!TextUtils.isEmpty(sSignedData) 
				&& !TextUtils.isEmpty(sKeyBase64) 
				&& !TextUtils.isEmpty(sSignature) ) {
			PublicKey pkKey = parsePublicKey(sKeyBase64);
			bReturn = verifySignature(pkKey, sSignedData, sSignature);
		}
		return bReturn;
	}

	/**
	 * Verifies that the given signature matches the computed
	 * signature on the data.  Returns true if the data is correctly signed.
	 *
	 * @param pkKey public key used for verification
	 * @param sSignedData signed data
	 * @param sSignature signature for the data, encoded in Base64
	 * @return true if the data and signature match
	 */
	private static boolean verifySignature(PublicKey pkKey, String sSignedData, String sSignature) {
		boolean bReturn = false;
		byte[] arrSignature;
		try {
			// A signature that is not valid Base64 yields false rather than an exception.
			arrSignature = Base64.decode(sSignature, Base64.DEFAULT);
		}
		catch (IllegalArgumentException e) {
			return bReturn;
		}
		// Algorithm, key and signature errors are all swallowed below, so every failure here
		// returns false.
		try {
			Signature kSignatureAlgorithm = Signature.getInstance("SHA1withRSA");
			kSignatureAlgorithm.initVerify(pkKey);
			// Uses the platform default charset (UTF-8 on Android); the signer must have signed
			// exactly these bytes.
			kSignatureAlgorithm.update(sSignedData.getBytes());
			
			if (kSignatureAlgorithm.verify(arrSignature)) {
				bReturn = true;
			}
		}
		catch (NoSuchAlgorithmException e) {
			
		}
		catch (InvalidKeyException e) {
			
		}
		catch (SignatureException e) {
			
		}
		return bReturn;
	}

}
