package com.teltavel.sdk.framework;

/**
 * This class contains the fully qualified path names for each transaction field.
 * Those fully qualified path names are used to access transaction fields on
 * the API.
 * <p>
 * The path names are defined by standard hierarchy:
 * <p>
 * transaction - message header - bit - value
 */
public class PNS {
	  

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to the transaction message header.
	 */
	public class MessageHeader {
		/** Message header routing information. */
		public final static String RoutingInformation = "/MessageHeader/RoutingInformation";
		/** Message header multi-transaction indicator. */
		public final static String MultitranIndicator = "/MessageHeader/MultitranIndicator";
		/** Message header multi-batch flag. */
		public final static String MultiBatchFlag = "/MessageHeader/MultiBatchFlag";
		/** Message header message type. */
		public final static String MessageType = "/MessageHeader/MessageType";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 2: primary account number (pan).
	 */
	public class Bit2 {
		/** Primary account number. */
		public final static String PrimaryAccountNumber = "/Bit2/PrimaryAccountNumber";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 3: processing code.
	 */
	public class Bit3 {
		/** Transaction type. */
		public final static String TransactionType = "/Bit3/TransactionType";
		/** Account type from. */
		public final static String AccountTypeFrom = "/Bit3/AccountTypeFrom";
		/** Account type to. */
		public final static String AccountTypeTo = "/Bit3/AccountTypeTo";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 4: transaction amount.
	 */
	public class Bit4 {
		/** Transaction amount. */
		public final static String TransactionAmount = "/Bit4/TransactionAmount";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 8: amount cardholder billing fee.
	 */
    public class Bit8 {
		/**
		 * The string is a compile-time constant, so Java copies it into every class that reads it.
		 * Changing the path means rebuilding those callers as well. The compiler checks only the
		 * constant's name, never the text of the path.
		 */
		public final static String AmtCardholderBillingFee = "/Bit8/AmtCardholderBillingFee";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 11: system trace audit number.
	 */
	public class Bit11 {
		/**
		 * System trace audit number.
		 */
		public final static String SystemTraceAuditNumber = "/Bit11/SystemTraceAuditNumber";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 12: time, local transaction.
	 */
	public class Bit12 {
		/**
		 * Local time of transaction (hhmmss).
		 */
		public final static String TimeLocalTrans = "/Bit12/TimeLocalTrans";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 13: date, local transaction.
	 */
	public class Bit13 {
		/**
		 * Local date of transaction (MMDD).
		 */
		public final static String DateLocalTrans = "/Bit13/DateLocalTrans";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 14: date, expire.
	 */
	public class Bit14 {
		/**
		 * Card expiration date - YYMM.
		 */
		public final static String DateExpire = "/Bit14/DateExpire";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 18: merchant type.
	 */
	public class Bit18 {
		/**
         * Deprecated in favour of /Bit18/MerchantCategoryCode.
         */
		@Deprecated
		public static final String MerchantType = "/Bit18/MerchantType";
		/**
         * Merchant category code.
         */
		public static final String MerchantCategoryCode = "/Bit18/MerchantCategoryCode";

	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 22: POS entry mode.
	 */
    public class Bit22 {
		/**
		 * POS entry mode.
		 */
		public final static String POSEntryMode = "/Bit22/POSEntryMode";
	}
    
	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 23: EMV Contactless PAN Sequence Number.
	 */
	public class Bit23 {
		/** EMV Contactless PAN Sequence Number. */
		public final static String EMVContactlessPANSeqNumber = "/Bit23/EMVContactlessPANSeqNumber";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 25: POS condition.
	 */
	public class Bit25 {
		/** POS condition. */
		public final static String POSConditionCode = "/Bit25/POSConditionCode";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 35: track-2 equivalent data.
	 */
	public class Bit35 {
		/** Track 2 equivalent data. */
		public final static String Track2Data = "/Bit35/Track2Data";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 37: retrieval reference number.
	 */
	public class Bit37 {
		/**
		 * Retrieval reference number.
		 */
		public final static String RetrievalReferenceNumber = "/Bit37/RetrievalReferenceNumber";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 38: authorization ID response.
	 */
	public class Bit38 {
		/**
		 * Authorization ID response.
		 */
		public final static String AuthorizationIDResponse = "/Bit38/AuthorizationIDResponse";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 41: merchant terminal ID.
	 */
	public class Bit41 {
		/**
		 * Merchant terminal ID.
		 */
		public final static String CardAcquirerTerminalId = "/Bit41/CardAcquirerTerminalId";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 42: merchant ID.
	 */
	public class Bit42 {
		/**
		 * Merchant ID.
		 */
		public final static String CardAcquirerId = "/Bit42/CardAcquirerId";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 45: track 1 data.
	 */
	public class Bit45 {
		/**
		 * Track 1 data.
		 */
		public final static String Track1Data = "/Bit45/Track1Data";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 48.
	 */
	public class Bit48 {
		/**
		 * Cardholder address data.
		 */
		public class A1 {
			/** Cardholder zip code. */
			public final static String CardholderZipCode = "/Bit48/A1/CardholderZipCode";
			/** Cardholder address. */
			public final static String CardholderAddress = "/Bit48/A1/CardholderAddress";
		}
		
		/**
		 * This is a one-field group whose path is /Bit48/A3/TransactionDataTypeIndicator, matching
		 * the class nesting.
		 */
		public class A3 {
			/**
			 * Transaction data type indicator.
			 */
			public final static String TransactionDataTypeIndicator = "/Bit48/A3/TransactionDataTypeIndicator";
		}
		
		/**
		 * This is a one-field group; the account type path lives under /Bit48/A4/.
		 */
		public class A4 {
			/**
			 * Account type.
			 */
			public final static String AccountType = "/Bit48/A4/AccountType";
		}
		
		/**
		 * This holds the transaction identifier path, under /Bit48/A5/.
		 */
		public class A5 {
			/**
			 * Transaction identifier.
			 */
			public final static String TransactionIdentifier = "/Bit48/A5/TransactionIdentifier";
		}
		
		/**
		 * This holds the POS data code response path, under /Bit48/A6/.
		 */
		public class A6 {
			/**
			 * POS data code response.
			 */
			public final static String POSDataCodeResponse = "/Bit48/A6/POSDataCodeResponse";
		}
		
		/**
		 * This holds the contactless AID path, under /Bit48/A7/.
		 */
		public class A7 {
			/** EMV Contactless AID. */
			public final static String EMVContactlessAID = "/Bit48/A7/EMVContactlessAID";
		}
		
		/**
		 * The two deprecated names sit beside two current ones, and all four paths are distinct.
		 * Filling AEVVBlockA does not fill either deprecated path.
		 */
		public class AD {
			
			/**
			 * Deprecated.
			 */
			@Deprecated
			public final static String AmexConsumerDigitalPaymentTokenCryptogramBlockA = "/Bit48/AD/AmexConsumerDigitalPaymentTokenCryptogramBlockA"; 
                         /**
                         * American Express Contactless Payment Technologies. Electronic Account Verification Value Block A.
                         */
			public final static String AEVVBlockA = "/Bit48/AD/AEVVBlockA";
			/**
			 * Deprecated.
			 */
			@Deprecated
			public final static String AmexConsumerDigitalPaymentTokenCryptogramBlockB = "/Bit48/AD/AmexConsumerDigitalPaymentTokenCryptogramBlockB";
			/**
			 * American Express Expresspay Transaction Identifier, Block B.
			 */
			public final static String XIDBlockB = "/Bit48/AD/XIDBlockB";
		}
		
		/**
		 * This is not Bit62.B2. The segment name is the same, but the first segment differs, and
		 * this group holds a single field.
		 */
		public class B2 {
			/**
			 * Stored value consortium data.
			 */
			public final static String StoredValueConsortiumData = "/Bit48/B2/StoredValueConsortiumData";
		}
		
		/**
		 * InquiryType and CardTypeRequested are separate paths under /Bit48/BT/.
		 */
		public class BT {
			/** Inquiry Type */
			public static final String InquiryType = "/Bit48/BT/InquiryType";
			/** Card Type Requested */
			public static final String CardTypeRequested = "/Bit48/BT/CardTypeRequested";
		}

		/**
		 * This holds the cardholder verification data path, under /Bit48/C1/.
		 */
		public class C1 {
			/**
			 * Cardholder Verification Data 
			 */
			public final static String CardholderVerificationData = "/Bit48/C1/CardholderVerificationData";
		}
		
		/**
		 * This is a one-field group for the CVV2/CID presence indicator.
		 */
		public class C2 {
			/** CVV2/CID Presence Indicator */
			public static final String CVV2CIDPresenceIndicator = "/Bit48/C2/CVV2CIDPresenceIndicator";
		}
		
		/**
		 * This holds the parameter download request status path, under /Bit48/C7/.
		 */
		public class C7 {
			/**
			 * EMV POS parameter download request status.
			 */
			public final static String EMVPOSParameterDownloadRequestStatus = "/Bit48/C7/EMVPOSParameterDownloadRequestStatus";
		}
		
		/**
		 * This holds the credit, debit and prepaid support indicator path.
		 */
		public class C8 {
			/**
			 * Credit Debit Prepaid Support Indicator.
			 */
			public final static String CreditDebitPrepaidSupportIndicator = "/Bit48/C8/CreditDebitPrepaidSupportIndicator";
		}
		
		/**
		 * This holds the check authorization type path, under /Bit48/CA/.
		 */
		public class CA {
			/**
			 * Check Authorization Type
			 */
			public final static String CheckAuthorizationType = "/Bit48/CA/CheckAuthorizationType";
		}

		/**
		 * This holds the MICR or driver's license path, under /Bit48/CC/.
		 */
		public class CC {
			/**
             * MICR or Driver's License
             */
			public final static String MICROrDriversLicense = "/Bit48/CC/MICROrDriversLicense";
		}

		/**
		 * This holds the check type path, under /Bit48/CD/.
		 */
		public class CD {
            /** check type */
		    public final static String CheckType = "/Bit48/CD/CheckType";
		}

		/**
		 * This holds the data entry source path. It is unrelated to Bit63.D1, whose paths begin
		 * /Bit63/D1/.
		 */
		public class D1 {
			/**
			 * Data entry source.
			 */
			public final static String DataEntrySource = "/Bit48/D1/DataEntrySource";
		}

		/**
		 * This holds the trace number path, under /Bit48/D2/.
		 */
		public class D2 {
			/**
			 * Trace number.
			 */
			public final static String TraceNumber = "/Bit48/D2/TraceNumber";
		}	
		
		/**
		 * This holds the billing account number path. It is unrelated to Bit63.D4, which shares
		 * only the segment name.
		 */
		public class D4 {
            /**
             *  Billing Account Number
             */
            public final static String BillingAccountNumber = "/Bit48/D4/BillingAccountNumber";
        }
		
		/** DCC Request Host Data. */
		public class D5Host {
			/** DCC Request Host Data */
			public final static String DCCRequestHost = "/Bit48/D5Host/DCCRequestHost";
		}
		
		/** DCC POS Data. */
		public class D5POS {
			/**
			 * DCC POS Data
			 */
			public final static String DCCRequestHost = "/Bit48/D5POS/DCCRequestHost";
			/** DCC Amount */
			public final static String DCCAmount = "/Bit48/D5POS/DCCAmount";
			/** DCC Minor Unit */
			public final static String DCCMinorUnit = "/Bit48/D5POS/DCCMinorUnit";
			/** DCC Exchange Rate */
			public final static String DCCExchangeRate = "/Bit48/D5POS/DCCExchangeRate";
			/**  DCC Alpha currency code */
			public final static String DCCStrCurrencyCode = "/Bit48/D5POS/DCCStrCurrencyCode";
			/**  DCC Numeric currency code */
	        public final static String DCCIntCurrencyCode = "/Bit48/D5POS/DCCIntCurrencyCode";
		}
		
		/**
		 * This holds the duplicate transaction checking indicator path.
		 */
		public class D6 {
		    /**
		     * Duplicate Transaction indicator.
		     */
		    public static final String DuplicateTransactionCheckingIndicator = "/Bit48/D6/DuplicateTransactionCheckingIndicator";
		}                
		
		/**
		 * This holds the soft descriptor path, under /Bit48/D7/.
		 */
		public class D7 {
			/**
			 * Soft Descriptor.
			 */
			public static final String SoftDescriptor = "/Bit48/D7/SoftDescriptor";
		}                
		
		/**
		 * SystemTraceAuditNumber and POSEntryMode here are separate from Bit11 and Bit22. Their
		 * paths begin /Bit48/DA/, so they address different values.
		 */
		public class DA {
			/**
             * Processing Code
             */
            public static final String ProcessingCode = "/Bit48/DA/ProcessingCode";

            /**
             * System Trace Audit Number
             */
            public static final String SystemTraceAuditNumber = "/Bit48/DA/SystemTraceAuditNumber";
    
            /**
             * Point of Service Entry Mode
             */
            public static final String POSEntryMode = "/Bit48/DA/POSEntryMode";
            
            /**
             * PIN Capability Code
             */
            public static final String PINCapabilityCode = "/Bit48/DA/PINCapabilityCode";
            
            /**
             * Track Data Condition Code
             */
            public static final String TrackDataConditionCode = "/Bit48/DA/TrackDataConditionCode";
            
            /**
             * AVS Response Code
             */
            public static final String AVSResponseCode = "/Bit48/DA/AVSResponseCode";
            
            /**
             * CID Response Code
             */
            public static final String CIDResponseCode = "/Bit48/DA/CIDResponseCode";
            
            /**
             * Authorized Amount
             */
            public static final String AuthAmount = "/Bit48/DA/AuthAmount";
		}
		
		/**
		 * This holds the SDWO indicator path, under /Bit48/DW/.
		 */
		public class DW {
			/**
             * SDWO Indicator
             */
            public static final String SDWOIndicator = "/Bit48/DW/SDWOIndicator";            
		}                   
		
		/**
		 * This is distinct from Bit63.E1; a path under /Bit48/E1/ never reaches the order data
		 * group.
		 */
		public class E1 {
			/**
			 * Customer reference number.
			 */
			public final static String CustomerReferenceNumber = "/Bit48/E1/CustomerReferenceNumber";
		}	

		/**
		 * LocalTaxFlag and LocalTaxAmount are separate paths within the same group.
		 */
		public class E2 {
			/** Local Tax Flag */
			public final static String LocalTaxFlag = "/Bit48/E2/LocalTaxFlag";
			/** Local Tax Amount */
			public final static String LocalTaxAmount = "/Bit48/E2/LocalTaxAmount";
		}
		
		/**
		 * DestinationZipCode here is separate from ShipFromZip in E8.
		 */
		public class E3 {
			/** Destination ZIP Code */
			public final static String DestinationZipCode = "/Bit48/E3/DestinationZipCode";
		}

		/**
		 * TypeCode and VoucherNumber are separate paths under /Bit48/E4/.
		 */
		public class E4 {
			/**
			 * Type Code
			 */
			public final static String TypeCode = "/Bit48/E4/TypeCode";
			/**
			 * Voucher Number
			 */
			public final static String VoucherNumber = "/Bit48/E4/VoucherNumber";
		}

		/**
		 * This group holds four balance paths under /Bit48/E5/. Nothing in this class ties
		 * NumberOfBalanceAmounts to the count of the others.
		 */
		public class E5 {
			
			/** Number of balance amounts */
			public final static String NumberOfBalanceAmounts = "/Bit48/E5/NumberOfBalanceAmounts";
			
			/** Balance Information Element */
			public final static String BalanceInformationElement = "/Bit48/E5/BalanceInformationElement";
			
			/** EBT Account Balance Indicator */
			public final static String EBTAccountBalanceIndicator = "/Bit48/E5/EBTAccountBalanceIndicator";
			
			/** Balance Amount */
			public final static String BalanceAmount = "/Bit48/E5/BalanceAmount";
			
		}
		
		/**
		 * This holds the encrypted key index path, under /Bit48/E6/.
		 */
		public class E6 {
			/**
			 * Encrypted Key Index 
			 */
			public final static String EncryptedKeyIndex = "/Bit48/E6/EncryptedKeyIndex";
		}
		
		/**
		 * Each amount here has its own indicator path. An indicator and its amount are two values,
		 * not one field.
		 */
		public class E8 {
			/** Freight Amount Indicator */
			public final static String FreightAmountIndicator = "/Bit48/E8/FreightAmountIndicator";
			/** Freight Amount */
			public final static String FreightAmount = "/Bit48/E8/FreightAmount";
			/** Duty Amount Indicator */
			public final static String DutyAmountIndicator = "/Bit48/E8/DutyAmountIndicator";
			/** Duty Amount */
			public final static String DutyAmount = "/Bit48/E8/DutyAmount";
			/** Destination Country Code */
			public final static String DestinationCountryCode = "/Bit48/E8/DestinationCountryCode";
			/** Ship From Zip */
			public final static String ShipFromZip = "/Bit48/E8/ShipFromZip";
		}

		/**
		 * This group holds two paths, both under /Bit48/E9/.
		 */
		public class E9 {
			/** ECP Authorization Method */
			public final static String ECPAuthorizationMethod = "/Bit48/E9/ECPAuthorizationMethod";
			/** Preferred Delivery Method */
			public final static String PreferredDeliveryMethod = "/Bit48/E9/PreferredDeliveryMethod";
		}
		
		/**
		 * This holds the ECP action code path, under /Bit48/EA/.
		 */
		public class EA {
			/**
			 * ECP Action Code
			 */
			public final static String ECPActionCode = "/Bit48/EA/ECPActionCode";
		}
		
		/**
		 * This holds the e-commerce indicator path, under /Bit48/EI/.
		 */
		public class EI {
		    /** E Commerce Indicator */
		    public final static String ECommerceIndicator = "/Bit48/EI/ECommerceIndicator"; 
		}
		
		/**
		 * FleetDataIndicator appears in both F1 and F2. The paths differ in the second segment.
		 */
		public class F1 {
			/** Fleet Data Indicator */
			public final static String FleetDataIndicator = "/Bit48/F1/FleetDataIndicator";
			/** Vehicle Number */
			public final static String VehicleNumber = "/Bit48/F1/VehicleNumber";
			/** Odometer */
			public final static String Odometer = "/Bit48/F1/Odometer";
			/** Driver Number/Job Number */
			public final static String DriverNumberJobNumber = "/Bit48/F1/DriverNumberJobNumber";
			/** PIN Block Fleet Cor Driver Id */
			public final static String PINBlockFleetCorDriverID = "/Bit48/F1/PINBlockFleetCorDriverID";
		}
		
		/**
		 * F2's FleetDataIndicator is /Bit48/F2/FleetDataIndicator, which is distinct from F1's.
		 */
		public class F2 {
			/** Fleet Data Indicator */
			public final static String FleetDataIndicator = "/Bit48/F2/FleetDataIndicator";
			/** Number of prompt code present */
			public final static String NumberOfPromptCodesPresent = "/Bit48/F2/NumberOfPromptCodesPresent";
			/** Purchase Device sequence number */
			public final static String PurchaseDeviceSequenceNumber = "/Bit48/F2/PurchaseDeviceSequenceNumber";
			/** Ticket number */
			public final static String TicketNumber = "/Bit48/F2/TicketNumber";
			/**
			 * Store and forward indicator
			 */
			public final static String StorenForwardIndicator = "/Bit48/F2/StorenForwardIndicator";
		}
		
		/**
		 * This holds the method of payment path, under /Bit48/G1/.
		 */
		public class G1 {
			/**
			 * Method of payment
			 */
			public final static String MethodOfPayment = "/Bit48/G1/MethodOfPayment";
		}
		
		/**
		 * This holds the goods sold code path, under /Bit48/GS/.
		 */
		public class GS {
			/**
			 * Goods Sold Code
			 */
			public final static String GoodsSoldCode = "/Bit48/GS/GoodsSoldCode";
		}
		
		/**
		 * H1 and its PromptData are non-static inner classes. They may declare these static final
		 * String fields only because each is a compile-time constant. Before Java 16, a static
		 * method or a non-constant static field added here would not compile.
		 */
		public class H1 {

			/**
			 * Prompt data.
			 */			
			public class PromptData {
				/** Amount Type */
				public final static String AmountType = "/Bit48/H1/PromptData/AmountType";
				/** Amount */
				public final static String Amount = "/Bit48/H1/PromptData/Amount";
			}
		}
		
		/**
		 * This holds the image reference number path, under /Bit48/I1/.
		 */
		public class I1 {
			/**
			 * Image Reference Number
			 */
			public final static String ImageReferenceNumber = "/Bit48/I1/ImageReferenceNumber";
		}

		/**
		 * This holds the in store payment flag path, under /Bit48/I2/.
		 */
		public class I2 {
			/**
			 * In Store Payment Flag
			 */
			public final static String InStorePaymentFlag = "/Bit48/I2/InStorePaymentFlag";
		}

		/**
		 * Bit48.L2 and Bit63.L2 share the segment name only. This group has two paths, both under
		 * /Bit48/L2/.
		 */
		public class L2 {
			/**
			 * Requestor Name
			 */
			public final static String RequestorName = "/Bit48/L2/RequestorName";
			/** Customer VAT Registration Number */
			public final static String CustomerVATRegistrationNumber = "/Bit48/L2/CustomerVATRegistrationNumber";
		}
		
		/**
		 * This holds the MAC value path, under /Bit48/M3/.
		 */
		public class M3 {
			/**
			 * MAC value field.
			 */
			public final static String MACValue = "/Bit48/M3/MACValue";
		}
        
		/**
		 * This group holds two wallet paths, both under /Bit48/MW/.
		 */
		public class MW {
			/** MasterPass Wallet Identifier */
			public final static String MasterPassWalletIdentifier = "/Bit48/MW/MasterPassWalletIdentifier";  
			/** MasterPass Incentive */
			public final static String MasterPassIncentive = "/Bit48/MW/MasterPassIncentive"; 
		}  
		
		/**
		 * This holds a single name path, under /Bit48/N1/.
		 */
		public class N1 {
			/**
			 * Name
			 */
			public final static String Name = "/Bit48/N1/Name";
		}

		/**
		 * OperatorID here is distinct from OperatorIDSupervisor in OS.
		 */
		public class OP {
			/**
			 * Operator ID
			 */
			public final static String OperatorID = "/Bit48/OP/OperatorID";
		}
		
		/**
		 * This supervisor path is separate from the OP operator path.
		 */
		public class OS {
			/**
			 * Operator ID/Supervisor
			 */
			public final static String OperatorIDSupervisor = "/Bit48/OS/OperatorIDSupervisor";
		}
	
		/**
		 * This holds the partial authorization request path.
		 */
		public class P1 {
			/**
			 * Partial Authorization Requested
			 */
			public final static String PartialAuthorizationRequested = "/Bit48/P1/PartialAuthorizationRequested";
		}
			
		/**
		 * This holds the device pump or lane identifier path.
		 */
		public class P2 {
			/** Device Pump/Lane Identifier */
			public final static String DevicePumpLaneIdentifier = "/Bit48/P2/DevicePumpLaneIdentifier";
		}	
		
		/**
		 * This holds the PIN pad serial number path.
		 */
		public class P3 {
			/** 
			 * PIN Pad Serial Number
			 */
			public final static String PINPadSerialNumber = "/Bit48/P3/PINPadSerialNumber";
		}		
		/**
		 * The inner constant has the same name as its enclosing class, which Java allows. Its path
		 * repeats the segment, giving /Bit48/P4/PromptData/PromptData.
		 */
		public class P4 {
		    /** Prompt data. */			
            public class PromptData {
                
                /**
                 * Prompt identifier.
                 */
                public final static String PromptIdentifier = "/Bit48/P4/PromptData/PromptIdentifier";
                
                /**
                 * Prompt data.
                 */
                public final static String PromptData = "/Bit48/P4/PromptData/PromptData";
                
            }
		}
		/**
		 * This holds the partially approved amount path, under /Bit48/P7/.
		 */
		public class P7 {
                  /**
                   *  Partially Approved Transaction Amount field 
                   */
                  public final static String PartiallyApprovedTransactionAmount = "/Bit48/P7/PartiallyApprovedTransactionAmount";
           }

           /**
            * P7, P8, P9 and PI are indented unevenly, but all four are direct members of Bit48.
            * Their paths begin /Bit48/ followed by the class name.
            */
           public class P8 {	
                 /**
                  *  Enhanced Authorization Request Indicator 
                  */
                 public final static String EnhancedAuthorizationRequestIndicator = "/Bit48/P8/EnhancedAuthorizationRequestIndicator";
           }
           
           /**
            * This holds the pre-authorization indicator path, under /Bit48/P9/.
            */
           public class P9 {
               /**
                *  Pre-Authorization Request Indicator 
                */
               public final static String PreAuthIndicator = "/Bit48/P9/PreAuthIndicator";
		   }
		   
		   /* Payment Information */
		   public class PI {
		       /**
		        *  Payment Indicator 
		        */
		       public final static String PaymentIndicator = "/Bit48/PI/PaymentIndicator";
		       /**
		        *  Date of Birth
		        */
		       public final static String DateOfBirth = "/Bit48/PI/DateOfBirth";
		       /**
		        *  Masked Account Number
		        */
		       public final static String MaskedAccountNumber = "/Bit48/PI/MaskedAccountNumber";
		       /**
		        *  Partial Postal Code 
		        */
		       public final static String PartialPostalCode = "/Bit48/PI/PartialPostalCode";
		       /**
		        *  Last Name
		        */
		       public final static String LastName = "/Bit48/PI/LastName";
		   }
		   
		/**
		 * This is separate from Bit63.R1; the customer defined data path begins /Bit48/R1/.
		 */
		public class R1 {
			/**
			 * Customer Defined Data
			 */
			public final static String CustomerDefinedData = "/Bit48/R1/CustomerDefinedData";
		}
		
		/**
		 * RecurringIndicator and SubmissionType are separate paths under /Bit48/R2/.
		 */
		public class R2 {
			/**
			 * Recurring Indicator
			 */
			public final static String RecurringIndicator = "/Bit48/R2/RecurringIndicator";
			/**
			 * Submission Type
			 */
			public final static String SubmissionType = "/Bit48/R2/SubmissionType";
		}

		/**
		 * This holds the reversal reason code path, under /Bit48/R3/.
		 */
		public class R3 {
			/**
			 * Reversal Reason Code
			 */
			public final static String ReversalReasonCode = "/Bit48/R3/ReversalReasonCode";
		}

		/**
		 * This holds the merchant specific information path.
		 */
		public class R4 {
			/**
			 * Merchant Specific Information
			 */
			public final static String MerchantSpecificInformation = "/Bit48/R4/MerchantSpecificInformation";
		}

		/**
		 * This holds the request status path, under /Bit48/R5/.
		 */
		public class R5 {
			/** 
			 * Request Status
			 */
			public final static String RequestStatus = "/Bit48/R5/RequestStatus";
		}

		/**
		 * This holds the more data flag path, under /Bit48/R6/.
		 */
		public class R6 {
			/** 
			 * More Data Flag
			 */
			public final static String MoreDataFlag = "/Bit48/R6/MoreDataFlag";
		}

		/**
		 * This holds the card type path, under /Bit48/S1/.
		 */
		public class S1 {
			/** 
			 * Card Type
			 */
            	public final static String CardType = "/Bit48/S1/CardType";
        	}

		/**
		 * AuthorizationNetworkID is deprecated, but its path stays in place. This class names no
		 * replacement for it.
		 */
		public class S2 {
			/** Actual Response Code */
			public final static String ActualResponseCode = "/Bit48/S2/ActualResponseCode";
			/**
			 * Authorization Network ID. Deprecated.
			 */
			@Deprecated
			public final static String AuthorizationNetworkID = "/Bit48/S2/AuthorizationNetworkID";
			/**
			 * Authorizer Response Value
			 */
			public final static String AuthorizerResponseValues = "/Bit48/S2/AuthorizerResponseValues";
		}

		/**
		 * This holds the partial redemption request path.
		 */
		public class S3 {
			/** 
			 * Partial Redemption Requested
			 */
			public final static String PartialRedemptionRequested = "/Bit48/S3/PartialRedemptionRequested";
		}	
		
		/**
		 * The two paths here share the /Bit48/S4/ prefix and differ only in the last segment.
		 */
		public class S4 {
			/**
			 *  value of UCAF collection indicator
			 */
			public final static String ValueOfUCAFCollectionIndicator = "/Bit48/S4/ValueOfUCAFCollectionIndicator";

		    /**
		     *  secure code response data
		     */
			public final static String SecureCodeResponseData = "/Bit48/S4/SecureCodeResponseData";
		}

		/**
		 * DateTimeOfOriginalTransaction is separate from the Bit90 original transmission path, and
		 * the field names differ as well.
		 */
		public class S5 {
			/**
			 *  S/F Indicator
			 */
			public final static String SAFIndicator = "/Bit48/S5/SAFIndicator";
		    /**
		     *  Date and Time of Original Transaction
		     */
			public final static String DateTimeOfOriginalTransaction = "/Bit48/S5/DateTimeOfOriginalTransaction";
		}

		/**
		 * OriginalRetrievalReferenceNumber is a different path from
		 * /Bit37/RetrievalReferenceNumber.
		 */
		public class S6 {
			/**
			 *  Original Retrieval Reference Number
			 */
			public final static String OriginalRetrievalReferenceNumber = "/Bit48/S6/OriginalRetrievalReferenceNumber";
		    /**
		     *  Original Transmission Date and Time
		     */
			public final static String OriginalTransmissionDateTime = "/Bit48/S6/OriginalTransmissionDateTime";
		}
        
		/**
		 * This group holds two stored value paths under /Bit48/S8/.
		 */
		public class S8 {
            /**
             *  Stored Value Card Type Indicator
             */
            public final static String StoredValueCardTypeIndicator = "/Bit48/S8/StoredValueCardTypeIndicator";
            /**
             * Third Party Stored Value Transaction Type
             */
            public final static String ThirdPartySVTransactionType = "/Bit48/S8/ThirdPartySVTransactionType";
        }

		/**
		 * This holds the transaction status path, under /Bit48/T1/.
		 */
		public class T1 {
			/**
			 * Transaction Status
			 */
			public final static String TransactionStatus = "/Bit48/T1/TransactionStatus";
		}

		/**
		 * This holds the contactless transaction sequence counter path.
		 */
		public class T2 {
			/**
			 * EMV Contactless transaction sequence counter.
			 */
			public final static String EMVContactlessTransactionSequenceCounter = "/Bit48/T2/EMVContactlessTransactionSequenceCounter";
		}

		/**
		 * This holds the incoming account type path.
		 */
		public class T3 {
			/**
			 * Incoming Acct Type
			 */
			public final static String IncomingAcctType = "/Bit48/T3/IncomingAcctType";
		}

		/**
		 * This group holds five token paths, all under /Bit48/TK/.
		 */
		public class TK {
		    /** Account Status */
		    public final static String AccountStatus = "/Bit48/TK/AccountStatus";
		    /** Token Assurance Level */
            public final static String TokenAssuranceLevel = "/Bit48/TK/TokenAssuranceLevel";
            /** Consumer Digital Payment Token Flag */
            public final static String ConsumerDigitalPaymentTokenFlag = "/Bit48/TK/ConsumerDigitalPaymentTokenFlag";
            /** Subsequent Flag */
            public final static String SubsequentFlag = "/Bit48/TK/SubsequentFlag";
            /** Token Requestor Id */
            public final static String TokenRequestorID = "/Bit48/TK/TokenRequestorID";
		}

		/**
		 * MarketSpecificDataIndicator and Duration are separate paths in this group.
		 */
		public class V4 {
			/**
			 * Market specific data indicator
			 */
			public final static String MarketSpecificDataIndicator = "/Bit48/V4/MarketSpecificDataIndicator";
			/**
			 * Duration.
			 */
			public final static String Duration = "/Bit48/V4/Duration";
		}
		
		/**
		 * This holds the original authorization amount path.
		 */
		public class V6 {
            /**
             *  Original Authorization Amount
             */
            public final static String OriginalAuthorizationAmount = "/Bit48/V6/OriginalAuthorizationAmount";
        }
	
		/**
		 * This holds the credit authorization type path.
		 */
		public class V7 {
			/**
			 * Credit Authorization Type
			 */
			public final static String CreditAuthorizationType = "/Bit48/V7/CreditAuthorizationType";
		}	
		
		/**
		 * This holds the authentication response data path, under /Bit48/VA/.
		 */
		public class VA {
                    /**
                     *  Verified by Visa Authentication Response Data
                     */
                    public final static String VerifiedByVisaAuthenticationResponseData = "/Bit48/VA/VerifiedByVisaAuthenticationResponseData";	
                }
		
			/**
			 * It is indented deeper than its neighbours, yet it is still a direct member of Bit48;
			 * the path /Bit48/VB/VBVResponseCode follows the brace nesting. The same holds for VC
			 * through ZZ.
			 */
			public class VB {
                    /**
                     *  VBV Response Code
                     */
                    public final static String VBVResponseCode = "/Bit48/VB/VBVResponseCode";	
                }
			
			/**
			 * This holds the contactless card authorization results path.
			 */
			public class VC {
                    /**
                     *  EMV Contactless Card Authorization Results Code
                     */
                    public final static String EMVContactlessCardAuthResultsCode = "/Bit48/VC/EMVContactlessCardAuthResultsCode";	
                    
                }

			/**
			 * The deprecated path is kept so that existing callers still compile. Its replacement
			 * shares the /Bit48/VD/ prefix but has a different last segment, so the two paths hold
			 * separate values.
			 */
			public class VD {
                    /**
                     *  Visa Card Level Results Code
                     *  Deprecated in favour of {@link #CNandVisaCardLevelResultsCode}
                     */
            		@Deprecated
                    public final static String VisaCardLevelResultsCode = "/Bit48/VD/VisaCardLevelResultsCode";	
                    
                    /**
                     * Cobranded Card Name and Visa Card Level Results Code
                     */
                    public final static String CNandVisaCardLevelResultsCode = "/Bit48/VD/CNandVisaCardLevelResultsCode";
                }

			/**
			 * The same pattern as VD applies. The deprecated path and its replacement differ in
			 * the last segment, so a value written under one is not seen under the other.
			 */
			public class VE {
                    /**
                     *  Visa CVV/iCVV/CAM Results Code
                     *  Deprecated in favour of {@link #CNandVisaCVViCVVCAMResultsCode}
                     */
					@Deprecated
                    public final static String VisaCVViCVVCAMResultsCode = "/Bit48/VE/VisaCVViCVVCAMResultsCode";	
                    
                    /**
                     * Cobranded Card Name and Visa CVV/iCVV/CAM ResultsCode
                     */
                    public final static String CNandVisaCVViCVVCAMResultsCode = "/Bit48/VE/CNandVisaCVViCVVCAMResultsCode";
                }

			/**
			 * This holds the spend qualified result code path.
			 */
			public class VS {
                    /**
                     *  Visa Spend Qualified Indicator Result Code
                     */
                    public final static String SpendQualifiedResultCode = "/Bit48/VS/SpendQualifiedResultCode";	
                }
	
			/**
			 * KeyType appears in both Z1 and Z2. The paths differ in the second segment, so each
			 * value must be set through its own group.
			 */
			public class Z1 {
			/**
			 * Key Type
			 */
			public final static String KeyType = "/Bit48/Z1/KeyType";
		}
	
			/**
			 * StorageIndex here is separate from the StorageIndex fields in Z3, Z4 and Z5, because
			 * each path carries its own group segment.
			 */
			public class Z2 {
			/**
			 * Key Type
			 */
			public final static String KeyType = "/Bit48/Z2/KeyType";
			/**
			 * Storage Index
			 */
			public final static String StorageIndex = "/Bit48/Z2/StorageIndex";
			/**
			 * Working Key Encrypted Under Zone Master Key
			 */
			public final static String WorkingKeyEncryptedUnderZoneMasterKey = "/Bit48/Z2/WorkingKeyEncryptedUnderZoneMasterKey";
			/**
			 * Check Value
			 */
			public final static String CheckValue = "/Bit48/Z2/CheckValue";
		}

			/**
			 * Z3, Z4 and Z5 repeat SecurityFormatCode, StorageIndex and SecurityMessageCounter
			 * under different segments. Only Z3 adds PINBlockFormatCode.
			 */
			public class Z3 {
			/**
			 * Security Format Code
			 */
			public final static String SecurityFormatCode = "/Bit48/Z3/SecurityFormatCode";
			/**
			 * PIN Block Format Code
			 */
			public final static String PINBlockFormatCode = "/Bit48/Z3/PINBlockFormatCode";
			/**
			 * Storage Index
			 */
			public final static String StorageIndex = "/Bit48/Z3/StorageIndex";
			/**
			 * Security Message Counter
			 */
			public final static String SecurityMessageCounter = "/Bit48/Z3/SecurityMessageCounter";
		}

			/**
			 * This group has the same three field names as Z5. Only the /Bit48/Z4/ segment tells
			 * the two apart.
			 */
			public class Z4 {
			/**
			 * Security Format Code
			 */
			public final static String SecurityFormatCode = "/Bit48/Z4/SecurityFormatCode";
			/**
			 * Storage Index
			 */
			public final static String StorageIndex = "/Bit48/Z4/StorageIndex";
			/**
			 * Security Message Counter
			 */
			public final static String SecurityMessageCounter = "/Bit48/Z4/SecurityMessageCounter";

		}
	
			/**
			 * The field names match Z4's, and the paths differ only in the group segment.
			 */
			public class Z5 {
			/**
			 * Security Format Code
			 */
			public final static String SecurityFormatCode = "/Bit48/Z5/SecurityFormatCode";
			/**
			 * Storage Index
			 */
			public final static String StorageIndex = "/Bit48/Z5/StorageIndex";
			/**
			 * Security Message Counter
			 */
			public final static String SecurityMessageCounter = "/Bit48/Z5/SecurityMessageCounter";
		}

			/**
			 * ErrorBitNumber and ErrorSubtagValue are separate paths under /Bit48/ZZ/.
			 */
			public class ZZ {
			/**
			 * Error Bit Number
			 */
			public final static String ErrorBitNumber = "/Bit48/ZZ/ErrorBitNumber";
			/**
			 * Error Subtag Value
			 */
			public final static String ErrorSubtagValue = "/Bit48/ZZ/ErrorSubtagValue";
		}
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 49: currency code, transaction.
	 */
	public class Bit49 {
		/**
		 * Currency code, transaction.
		 */
		public final static String CurrencyCode = "/Bit49/CurrencyCode";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 52: PIN data.
	 */
	public class Bit52 {
		/**
		 * PIN data.
		 */
		public final static String PersonalIdentificationNumber = "/Bit52/PersonalIdentificationNumber";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 53: security related control information.
	 */
	public class Bit53 {
		/** Security related control information. */
		public final static String SecurityRelatedControlInformation = "/Bit53/SecurityRelatedControlInformation";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 54: additional amounts.
	 */
	public class Bit54 {
		/** Additional amount. */
		public final static String AdditionalAmount = "/Bit54/AdditionalAmount";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 55: chip card data.
	 */
	public class Bit55 {
		/**
		 * Chip card data.
		 *
		 */
		public final static String ChipCardData = "/Bit55/ChipCardData";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 62.
	 */
	public class Bit62 {
		/**
		 * Sub-merchant data.
		 */
		public class AG {
			/** DBA Name */
			public final static String DBAName = "/Bit62/AG/DBAName";
			/** Sub-merchant ID */
			public final static String SubMerchantID = "/Bit62/AG/SubMerchantID";
			/** Street */
			public final static String Street = "/Bit62/AG/Street";
			/** City */
			public final static String City = "/Bit62/AG/City";
			/** State/Province */
			public final static String StateProvince = "/Bit62/AG/StateProvince";
			/** Postal Code */
			public final static String PostalCode = "/Bit62/AG/PostalCode";
			/** Country Code */
			public final static String CountryCode = "/Bit62/AG/CountryCode";
			/** Sub Entitlement Number */
			public final static String SubEntitlementNumber = "/Bit62/AG/SubEntitlementNumber";
			/** Customer Service Contact Information */
			public final static String ContactInfo = "/Bit62/AG/ContactInfo";
			/** Email address */
			public final static String Email = "/Bit62/AG/Email";
			/** Seller ID */
			public final static String SellerID = "/Bit62/AG/SellerID";
		}

		/**
		 * Batch upload data.
		 */
		public class B2 {
			/** Batch upload type. */
			public final static String BatchUploadType = "/Bit62/B2/BatchUploadType";
			/** Batch number. */
			public final static String BatchNumber = "/Bit62/B2/BatchNumber";
			/** Sales transaction count. */
			public final static String SalesTransactionCount ="/Bit62/B2/SalesTransactionCount";
			/** Total sales amount. */
			public final static String TotalSalesAmount = "/Bit62/B2/TotalSalesAmount";
			/** Return transaction count. */
			public final static String ReturnTransactionCount = "/Bit62/B2/ReturnTransactionCount";
			/** Total returns amount. */
			public final static String TotalReturnsAmount = "/Bit62/B2/TotalReturnsAmount";
		}
		
		/**
		 * This group is not Bit48.H1. Its first segment is /Bit62, so the two groups never address
		 * the same value. BatchNumber here is also a different path from /Bit62/B2/BatchNumber.
		 */
		public class H1 {
		    /**
		     * Julian Day.
		     */
		    public final static String JulianDay = "/Bit62/H1/JulianDay";
		    /**
             * Batch Number.
             */
		    public final static String BatchNumber = "/Bit62/H1/BatchNumber";
		    /**
             * Transaction Class.
             */
		    public final static String TransactionClass= "/Bit62/H1/TransactionClass";
		    /**
             * Sequence Number.
             */
		    public final static String SequenceNumber= "/Bit62/H1/SequenceNumber";
		}
		
		/**
		 * Field P1
		 */
		public class P1 {
				/**Hardware Vendor Identifier. */
			 public final static String HardwareVendorIdentifier = "/Bit62/P1/HardwareVendorIdentifier";
			 /** Software Identifier. */
			 public final static String SoftwareIdentifier = "/Bit62/P1/SoftwareIdentifier";
			 /** Hardware Serial Number. */
			 public final static String HardwareSerialNumber = "/Bit62/P1/HardwareSerialNumber";
			}
		/**
         * Field P2
         */
		public class P2 {

		    /**
	         * Bit2: Host Processing Platform.
	         */
		    public class Bit2 {
		        /** Host Processing Platform. */
		        public final static String P2HostProcessingPlatform = "/Bit62/P2/Bit2/P2HostProcessingPlatform";
		    }

		    /**
             * Bit3: Message Format Support.
             */
            public class Bit3 {
                /** Message Format Support. */
                public final static String P3MessageFormatSupport1 = "/Bit62/P2/Bit3/P3MessageFormatSupport1";
            }
		    
            /**
             * Bit4: EMV Support.
             */
            public class Bit4 {
                /** EMV Support. */
                public final static String P4EMVSupport = "/Bit62/P2/Bit4/P4EMVSupport";
            }
		    
            /**
             * Bit5: Peripheral Support (1).
             */
            public class Bit5 {
                /** Peripheral Support (1). */
                public final static String P5PeripheralSupport1 = "/Bit62/P2/Bit5/P5PeripheralSupport1";
            }
		    
            /**
             * Bit6: Peripheral Support (2).
             */
            public class Bit6 {
                /**Peripheral Support (2). */
                public final static String P6PeripheralSupport2 = "/Bit62/P2/Bit6/P6PeripheralSupport2";
            }
		    
            /**
             * Bit7: Communication Information (1).
             */
            public class Bit7 {
                /** Communication Information (1). */
                public final static String P7CommunicationInformation1 = "/Bit62/P2/Bit7/P7CommunicationInformation1";
            }
		    
            /**
             * Bit8: Communication Information (2).
             */
            public class Bit8 {
                /** Communication Information (2). */
                public final static String P8CommunicationInformation2 = "/Bit62/P2/Bit8/P8CommunicationInformation2";
            }
		    
            /**
             * Bit9: Industry Information (1).
             */
            public class Bit9 {
                /** Industry Information (1). */
                public final static String P9IndustryInformation1 = "/Bit62/P2/Bit9/P9IndustryInformation1";
            }
		    
            /**
             * Bit10: Industry Information (2).
             */
            public class Bit10 {
                /** Industry Information (2). */
                public final static String P10IndustryInformation2 = "/Bit62/P2/Bit10/P10IndustryInformation2";
            }
		    
            /**
             * Bit11: POS Class/Compliance Certification.
             */
            public class Bit11 {
                /** POS Class/Compliance Certification. */
                public final static String P11ClassComplianceCertification = "/Bit62/P2/Bit11/P11ClassComplianceCertification";
            }
		    
            /**
             * Bit12: Terminal Device Security Features.
             */
            public class Bit12 {
                /** Terminal Device Security Features. */
                public final static String P12DeviceSecurityFeatures = "/Bit62/P2/Bit12/P12DeviceSecurityFeatures";
            }
		    
            /**
             * Bit13: Future Capabilities (2).
             */
            public class Bit13 {
                /** Future Capabilities (2). */
                public final static String P13FutureCapabilities2 = "/Bit62/P2/Bit13/P13FutureCapabilities2";
            }
		}
		
		/**
		 * P3 and P3TD share the field name PrivateLabelCardProgram. The second segment differs, so
		 * setting one path leaves the other unset.
		 */
		public class P3 {
                /** Private_Label_Card_Program */
                public final static String PrivateLabelCardProgram = "/Bit62/P3/PrivateLabelCardProgram";
                /** Private_Label_Additional_Data */
                public final static String PrivateLabelAdditionalData = "/Bit62/P3/PrivateLabelAdditionalData";
        }
	
			/**
			 * Despite the deeper indentation, this is a direct member of Bit62, as its closing
			 * brace and its /Bit62/P3TD/ prefix show. Its PrivateLabelCardProgram is a separate
			 * value from the one in P3.
			 */
			public class P3TD {
            /** Private_Label_Card_Program */
            public final static String PrivateLabelCardProgram = "/Bit62/P3TD/PrivateLabelCardProgram";
            /** Credit Plan */
            public final static String CreditPlan = "/Bit62/P3TD/CreditPlan";
            /** Invoice Number */
            public final static String InvoiceNumber = "/Bit62/P3TD/InvoiceNumber";
    }
	
		/**
		 * PANMethodology also appears in the two P4 variant groups below. Each copy sits under its
		 * own segment, so the three paths are separate values.
		 */
		public class P4 {
            /** PAN methodology */
            public final static String PANMethodology = "/Bit62/P4/PANMethodology";
            /** Encryption Payload */
            public final static String EncryptionPayload = "/Bit62/P4/EncryptionPayload";
    }
	
			/**
			 * This is a P4 variant whose paths use this class's own name as the segment after
			 * /Bit62. Only PANMethodology shares a field name with P4.
			 */
			public class P4Semtek {
                /** PAN methodology */
                public final static String PANMethodology = "/Bit62/P4Semtek/PANMethodology";
                /** Semtek Encrypted Parameters */
                public final static String SemtekEParms = "/Bit62/P4Semtek/SemtekEParms";
        	}
		
			/**
			 * This variant has five paths under its own segment. Its PANMethodology is distinct
			 * from the copies in P4 and in the variant above.
			 */
			public class P4Ingenico {
                /** PAN methodology */
                public final static String PANMethodology = "/Bit62/P4Ingenico/PANMethodology";
                /** Methodology ID */
                public final static String MethodologyID = "/Bit62/P4Ingenico/MethodologyID";
                /** Key Serial Number */
                public final static String KeySerialNumber = "/Bit62/P4Ingenico/KeySerialNumber";
                /** KSN Extension */
                public final static String KSNExtension = "/Bit62/P4Ingenico/KSNExtension";
                /** Encrypted Card Data */
                public final static String EncryptedCardData = "/Bit62/P4Ingenico/EncryptedCardData";
        }

	
		/**
		 * This group shares three field names with Bit63.T1, but the first segments differ. Only
		 * the Bit63 group has Filler.
		 */
		public class T1 {
			/**
			 * Application name.
			 */
			public final static String ApplicationName = "/Bit62/T1/ApplicationName";
			/**
			 * Release date.
			 */
			public final static String ReleaseDate= "/Bit62/T1/ReleaseDate";
			/**
			 * EPROM version number.
			 */
			public final static String EPROMVersionNumber= "/Bit62/T1/EPROMVersionNumber";
		}
	}
	
	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 63.
	 */
	public class Bit63 {
		
	    /**
	     *  Rental data.
	     */
	    public class A1 {
	    	/** Extra Charges Amount */
	    	public final static String ExtraChargesAmount = "/Bit63/A1/ExtraChargesAmount";
	    	/** Rental Agreement Number */
	    	public final static String RentalAgreementNumber = "/Bit63/A1/RentalAgreementNumber";
	    	/** Rental City */
	    	public final static String RentalCity = "/Bit63/A1/RentalCity";
	    	/** Rental State Code */
	    	public final static String RentalStateCode = "/Bit63/A1/RentalStateCode";
	    	/** Rental Date */
	    	public final static String RentalDate = "/Bit63/A1/RentalDate";
	    	/** Rental Time */
	    	public final static String RentalTime = "/Bit63/A1/RentalTime";
	    	/** Return City */
	    	public final static String ReturnCity = "/Bit63/A1/ReturnCity";
	    	/** Return State Code */
	    	public final static String ReturnStateCode = "/Bit63/A1/ReturnStateCode";
	    	/** Return Date */
	    	public final static String ReturnDate = "/Bit63/A1/ReturnDate";
	    	/** Return Time */
	    	public final static String ReturnTime = "/Bit63/A1/ReturnTime";
	    	/** Renter Name */
	    	public final static String RenterName = "/Bit63/A1/RenterName";
	    	/** Reason for Extra Charges */
	    	public final static String ExtraChargesReasons = "/Bit63/A1/ExtraChargesReasons";
	    }
	    
	    /** Additional rental data. */
	    public class A2 {
	    	/** Rental Rate */
	    	public final static String RentalRate =  "/Bit63/A2/RentalRate";
	    	/** Rental Country */
	    	public final static String RentalCountry =  "/Bit63/A2/RentalCountry";
	    	/** Rental Class ID */
	    	public final static String RentalClassID =  "/Bit63/A2/RentalClassID";
	    	/** No Show Indicator */
	    	public final static String NoShowIndicator =  "/Bit63/A2/NoShowIndicator";
	    	/** Return Country */
	    	public final static String ReturnCountry =  "/Bit63/A2/ReturnCountry";
	    	/** Return Location ID */
	    	public final static String ReturnLocationID =  "/Bit63/A2/ReturnLocationID";
	    	/** One Way Drop Off Charges */
	    	public final static String OneWayDropOffCharges =  "/Bit63/A2/OneWayDropOffCharges";
		}
	    /** Detail Data */
	    public class D1 {
	    	/**  ItemProductCode */
		public final static String ItemProductCode = "/Bit63/D1/ItemProductCode";
	    	/**  ItemDescription */
		public final static String ItemDescription = "/Bit63/D1/ItemDescription"; 
	    	/**  ItemQuantity */
		public final static String ItemQuantity = "/Bit63/D1/ItemQuantity";
	    	/**  ItemBulkUnitOfMeasure */
		public final static String ItemBulkUnitOfMeasure = "/Bit63/D1/ItemBulkUnitOfMeasure";
	    	/**  ItemDebitCreditIndicator */
		public final static String ItemDebitCreditIndicator = "/Bit63/D1/ItemDebitCreditIndicator";
	    	/**  ItemNetGrossIndicator */
		public final static String ItemNetGrossIndicator = "/Bit63/D1/ItemNetGrossIndicator";
	    	/**  ItemExtendedAmount */
		public final static String ItemExtendedAmount = "/Bit63/D1/ItemExtendedAmount";
	    }
	    
	    /** Items Cost Data */
	    public class D2 {
	    	/**  ItemUnitCost */
		public final static String ItemUnitCost = "/Bit63/D2/ItemUnitCost";
	    }
	    
	    /** Item Discount Data */
	    public class D3 {
	    	/**  ItemDiscountAmount */
		public final static String ItemDiscountAmount = "/Bit63/D3/ItemDiscountAmount";
	    }
	    
	    /**
	     * ItemLocalTaxAmount is a different path from /Bit48/E2/LocalTaxAmount.
	     */
	    public class D4 {
	    	/** Item Local Tax Amount */
	    	public final static String ItemLocalTaxAmount = "/Bit63/D4/ItemLocalTaxAmount";
	    }
	    
	    /** Field D5: Item Commodity Code Information */
	    public class D5 {
	    	/** Item commodity code */
	    	public final static String ItemCommodityCode = "/Bit63/D5/ItemCommodityCode";
	    }
	    
	    /**
	     * TotalTaxAmount sits directly in D6, while the itemized pair sits one level deeper. That
	     * gives /Bit63/D6/TotalTaxAmount beside /Bit63/D6/ItemTaxData/ItemizedTaxAmount.
	     */
	    public class D6 {
	    	/**  Total Tax Amount */
		public final static String TotalTaxAmount = "/Bit63/D6/TotalTaxAmount";
		
		/** Item Tax Data */            
	            public class ItemTaxData {
		    	/**  ItemizedTaxTypeIdentifier */
			public final static String ItemizedTaxTypeIdentifier = "/Bit63/D6/ItemTaxData/ItemizedTaxTypeIdentifier";
		    	/**  ItemizedTaxAmount */
			public final static String ItemizedTaxAmount = "/Bit63/D6/ItemTaxData/ItemizedTaxAmount";
	            }
		}
	    
	    /**
	     * Each sign and treatment field has its own path under /Bit63/D7/. None shares a path with
	     * the amount fields in Bit48.E8.
	     */
	    public class D7 {

        	/**  Invoice Discount Treatment */
        	public final static String InvoiceDiscountTreatment  = "/Bit63/D7/InvoiceDiscountTreatment";
    	    	/**  Tax Treatment */
        	public final static String TaxTreatment  = "/Bit63/D7/TaxTreatment";
    	    	/**  Discount Amount Sign */
        	public final static String DiscountAmountSign  = "/Bit63/D7/DiscountAmountSign";
    	    	/**  Freight Amount Sign */
        	public final static String FreightAmountSign  = "/Bit63/D7/FreightAmountSign";
    	    	/**  Duty Amount Sign */
        	public final static String DutyAmountSign = "/Bit63/D7/DutyAmountSign";
    	    	/**  VAT Tax Amount Sign Order Level */
        	public final static String VATTaxAmountSignOrderLevel = "/Bit63/D7/VATTaxAmountSignOrderLevel";
    	    	/**  Line Item Level Discount Treatment Code */
        	public final static String LineItemLevelDiscountTreatmentCode = "/Bit63/D7/LineItemLevelDiscountTreatmentCode";
    	    	/**  Line Item Detail Indicator */
        	public final static String LineItemDetailIndicator = "/Bit63/D7/LineItemDetailIndicator";
    	    }
	    
	    /**
	     * The freight and line item cases each get separate VAT amount and rate paths, giving four
	     * values plus the invoice reference.
	     */
	    public class D8 {

   	    	/**  Unique VAT Invoice Reference Number */
   	    	public final static String UniqueVATInvoiceReferenceNumber = "/Bit63/D8/UniqueVATInvoiceReferenceNumber";
    	    	/**  VAT Tax Amount for Freight and Shipping */
   	    	public final static String VATTaxAmountForFreightAndShipping = "/Bit63/D8/VATTaxAmountForFreightAndShipping";
    	    	/**  VAT Tax Rate for Freight and Shipping */
   	    	public final static String VATTaxRateForFreightAndShipping = "/Bit63/D8/VATTaxRateForFreightAndShipping";
    	    	/**  VAT Tax Amount for Line Items */
   	    	public final static String VATTaxAmountForLineItems = "/Bit63/D8/VATTaxAmountForLineItems";
    	    	/**  VAT Tax Rate for Line Items */
   	    	public final static String VATTaxRateForLineItems = "/Bit63/D8/VATTaxRateForLineItems";
    	    }
	    
	    /**
	     * Order Data
	     */
	    public class E1 {
                /**
                 * This is the order number path for the E1 group. It differs from the one in M1.
                 */
                public final static String OrderNumber = "/Bit63/E1/OrderNumber";
                /**
                 * This is the security indicator path, kept under /Bit63/E1/ beside the order
                 * number.
                 */
                public final static String SecurityIndicator = "/Bit63/E1/SecurityIndicator";
                /**
                 * This path is separate from /Bit48/EI/ECommerceIndicator, even though both
                 * concern electronic commerce.
                 */
                public final static String ElectronicCommerceGoodsIndicator = "/Bit63/E1/ElectronicCommerceGoodsIndicator";
            }
	    
	    /**
	     * Lodging data.
	     */
	    public class L1 {
	    	/** Folio Number */
	    	public final static String FolioNumber = "/Bit63/L1/FolioNumber";
	    	/** Charge Description */
	    	public final static String ChargeDescription = "/Bit63/L1/ChargeDescription";
	    	/** Arrival Date */
	    	public final static String ArrivalDate = "/Bit63/L1/ArrivalDate";
	    	/** Departure Date */
	    	public final static String DepartureDate = "/Bit63/L1/DepartureDate";
	    	/** Sale Code */
	    	public final static String SaleCode = "/Bit63/L1/SaleCode";
	    	/** Reason For Extra Charges */
	    	public final static String ExtraChargesReasons = "/Bit63/L1/ExtraChargesReasons";
	    	/** Extra Charges Amount */
	    	public final static String ExtraChargesAmount = "/Bit63/L1/ExtraChargesAmount";
	    }
	    
	    /** Additional lodging data. */
	    public class L2 {
	    	/** Renter Name */
	    	public final static String RenterName = "/Bit63/L2/RenterName";
	    	/** Lodging Plan */
	    	public final static String LodgingPlan = "/Bit63/L2/LodgingPlan";
	    	/** Room Rate */
	    	public final static String RoomRate = "/Bit63/L2/RoomRate";
	    	/** No of Nights at Room Rate */
	    	public final static String NoOfNightsRoomRate1 = "/Bit63/L2/NoOfNightsRoomRate1";
	    	/** Room Rate 2 */
	    	public final static String RoomRate2 = "/Bit63/L2/RoomRate2";
	    	/** No of Nights at Room Rate 2 */
	    	public final static String NoOfNightsRoomRate2 = "/Bit63/L2/NoOfNightsRoomRate2";
	    	/** Room Rate 3 */
	    	public final static String RoomRate3 = "/Bit63/L2/RoomRate3";
	    	/** No of Nights at Room Rate 3 */
	    	public final static String NoOfNightsRoomRate3 = "/Bit63/L2/NoOfNightsRoomRate3";
	    	/** Room Tax */
	    	public final static String RoomTax = "/Bit63/L2/RoomTax";
	    	/** Tax Amount */
	    	public final static String TaxAmount = "/Bit63/L2/TaxAmount";
	    	/** Prepaid Expense */
	    	public final static String PrepaidExpense = "/Bit63/L2/PrepaidExpense";
	    	/** Folio Cash Advances */
	    	public final static String FolioCashAdvances = "/Bit63/L2/FolioCashAdvances";
	    	/** Post CheckOut Charges Amt */
	    	public final static String PostCheckOutChargesAmt = "/Bit63/L2/PostCheckOutChargesAmt";
	    	/** Restaurant RoomService Charges Amt */
	    	public final static String RestaurantRoomServiceChargesAmt = "/Bit63/L2/RestaurantRoomServiceChargesAmt";
	    	/** Gift Shop Charges Amt */
	    	public final static String GiftShopChargesAmt = "/Bit63/L2/GiftShopChargesAmt";
	    	/** Mini Bar Charges Amt */
	    	public final static String MiniBarChargesAmt = "/Bit63/L2/MiniBarChargesAmt";
	    	/** Phone Charges Amt */
	    	public final static String PhoneChargesAmt = "/Bit63/L2/PhoneChargesAmt";
	    	/** Laundry Charges Amt */
	    	public final static String LaundryChargesAmt = "/Bit63/L2/LaundryChargesAmt";
	    	/** HealthClub Charges Amt */
	    	public final static String HealthClubChargesAmt = "/Bit63/L2/HealthClubChargesAmt";
	    	/** LoungeBar Charges Amt */
	    	public final static String LoungeBarChargesAmt = "/Bit63/L2/LoungeBarChargesAmt";
	    	/** Movie Charges Amt */
	    	public final static String MovieChargesAmt = "/Bit63/L2/MovieChargesAmt";
	    	/** Valet Parking Charges Amt */
	    	public final static String ValetParkingChargesAmt = "/Bit63/L2/ValetParkingChargesAmt";
	    	/** Business Center Charges Amt */
	    	public final static String BusinessCenterChargesAmt = "/Bit63/L2/BusinessCenterChargesAmt";
	    	/** Non Room Charges Amt */
	    	public final static String NonRoomChargesAmt = "/Bit63/L2/NonRoomChargesAmt";
	    	/** Other Services Code 1 */
	    	public final static String OtherServicesCode1 = "/Bit63/L2/OtherServicesCode1";
	    	/** Other Services Amt 1 */
	    	public final static String OtherServicesAmt1 = "/Bit63/L2/OtherServicesAmt1";
	    	/** Other Services Code 2 */
	    	public final static String OtherServicesCode2 = "/Bit63/L2/OtherServicesCode2";
	    	/** Other Services Amt 2 */
	    	public final static String OtherServicesAmt2 = "/Bit63/L2/OtherServicesAmt2";
	    	/** Other Services Code 3 */
	    	public final static String OtherServicesCode3 = "/Bit63/L2/OtherServicesCode3";
	    	/** Other Services Amt 3 */
	    	public final static String OtherServicesAmt3 = "/Bit63/L2/OtherServicesAmt3";
	    	/** Other Services Code 4 */
	    	public final static String OtherServicesCode4 = "/Bit63/L2/OtherServicesCode4";
	    	/** Other Services Amt 4 */
	    	public final static String OtherServicesAmt4 = "/Bit63/L2/OtherServicesAmt4";
	    	/** Other Services Code 5 */
	    	public final static String OtherServicesCode5 = "/Bit63/L2/OtherServicesCode5";
	    	/** Other Services Amt 5 */
	    	public final static String OtherServicesAmt5 = "/Bit63/L2/OtherServicesAmt5";
	    	/** Other Services Code 6 */
	    	public final static String OtherServicesCode6 = "/Bit63/L2/OtherServicesCode6";
	    	/** Other Services Amt 6 */
	    	public final static String OtherServicesAmt6 = "/Bit63/L2/OtherServicesAmt6";
	    }
	    
	    /**
	     * This OrderNumber is /Bit63/M1/OrderNumber, which is distinct from /Bit63/E1/OrderNumber.
	     * The two groups never share a value.
	     */
	    public class M1 {
	    	 		/** Order Number */
	            	public final static String OrderNumber = "/Bit63/M1/OrderNumber";
	            	/** Type Indicator */
	            	public final static String TypeIndicator = "/Bit63/M1/TypeIndicator";

	    }
	    
	    /**
	     * Product Data.
	     */
	    public class P1 {
	        /** Product Code 1. */
            public final static String ProductCode1 = "/Bit63/P1/ProductCode1";
            /** Product Code 2. */
            public final static String ProductCode2 = "/Bit63/P1/ProductCode2";
            /** Product Code 3. */
            public final static String ProductCode3 = "/Bit63/P1/ProductCode3";
            /** Dollar Amount 1. */
            public final static String DollarAmount1 = "/Bit63/P1/DollarAmount1";
            /** Dollar Amount 2. */
            public final static String DollarAmount2 = "/Bit63/P1/DollarAmount2";
            /** Dollar Amount 3. */
            public final static String DollarAmount3 = "/Bit63/P1/DollarAmount3";
            /** Fuel Unit Price. */
            public final static String FuelUnitPrice = "/Bit63/P1/FuelUnitPrice";
            /** Fuel Gallons. */
            public final static String FuelGallons = "/Bit63/P1/FuelGallons";
            /** Fuel Full Service Indicator. */
            public final static String FuelFullServiceIndicator = "/Bit63/P1/FuelFullServiceIndicator";
        }
        /**
         * Product information data.
         */
        public class P2 {
            /** Product Information */
            public class ProductInformation {
                /** 
                 * Product Code
                 */
                public final static String ProductCode = "/Bit63/P2/ProductInformation/ProductCode";
                /** 
                 * Product Amount
                 */
                public final static String ProductAmount = "/Bit63/P2/ProductInformation/ProductAmount";
                /** 
                 * Unit Price
                 */
                public final static String UnitPrice = "/Bit63/P2/ProductInformation/UnitPrice";
                /** 
                 * Quantity
                 */
                public final static String Quantity = "/Bit63/P2/ProductInformation/Quantity";
                /** 
                 * Unit Of Measure
                 */
                public final static String UnitOfMeasure = "/Bit63/P2/ProductInformation/UnitOfMeasure";
            }
        }
        /**
         * Restaurant Industry.
         */
        public class R1 {
                /** Reference Code. */
                public final static String ReferenceCode = "/Bit63/R1/ReferenceCode";
                /** Tip Amount. */
                public final static String TipAmount = "/Bit63/R1/TipAmount";
                /** Server Number. */
                public final static String ServerNumber = "/Bit63/R1/ServerNumber";
                /** Tax Amount. */
                public final static String TaxAmount = "/Bit63/R1/TaxAmount";
            }
        /**
         * InvoiceNumber here is /Bit63/R2/InvoiceNumber. It is a different path from
         * /Bit62/P3TD/InvoiceNumber.
         */
        public class R2 {
            /** Invoice Number. */
            public final static String InvoiceNumber = "/Bit63/R2/InvoiceNumber";
            /** Tran Information. */
            public final static String TranInformation = "/Bit63/R2/TranInformation";
        }

        /**
         * Stored Value.
         */
        public class SV {
        	/**
        	 * External transaction identifier.
        	 */
        	public final static String ExternalTransactionIdentifier = "/Bit63/SV/ExternalTransactionIdentifier";
        	/**
        	 * Employee number.
        	 */
        	public final static String EmployeeNumber = "/Bit63/SV/EmployeeNumber";
        	/**
        	 * Cash out indicator.
        	 */
        	public final static String CashOutIndicator = "/Bit63/SV/CashOutIndicator";
        	/**
        	 * Sequence number of card being used.
        	 */
        	public final static String SequenceNumberOfCardBeingUsed =  "/Bit63/SV/SequenceNumberOfCardBeingUsed";
        	/**
        	 * Total number of cards being issued.
        	 */
        	public final static String TotalNumberOfCardsBeingIssued =  "/Bit63/SV/TotalNumberOfCardsBeingIssued";
        }
        /**
         * Stored Value, block activation.
         */
        public class SV1 {
        	/**
        	 * External transaction identifier.
        	 */
        	public final static String ExternalTransactionIdentifier = "/Bit63/SV1/ExternalTransactionIdentifier";
        	/**
        	 * Employee number.
        	 */
        	public final static String EmployeeNumber = "/Bit63/SV1/EmployeeNumber";
        	/**
        	 * Cash out indicator.
        	 */
        	public final static String CashOutIndicator = "/Bit63/SV1/CashOutIndicator";
        	/**
        	 * Total cards activated in block.
        	 */
        	public final static String TotalCardsActivatedInBlock =  "/Bit63/SV1/TotalCardsActivatedInBlock";
        }
        /**
         * Application identification data.
         */
        public class T1 {
        	/**
        	 * Application name.
        	 */
        	public final static String ApplicationName = "/Bit63/T1/ApplicationName";
        	/**
        	 * Filler.
        	 */
        	public final static String Filler= "/Bit63/T1/Filler";
        	/**
        	 * Release date
        	 */
        	public final static String ReleaseDate= "/Bit63/T1/ReleaseDate";
        	/**
        	 * EPROM version number
        	 */
        	public final static String EPROMVersionNumber= "/Bit63/T1/EPROMVersionNumber";
        }
	}


	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 60.
	 */
	public class Bit60 {
		
		/**
		 * This group is separate from Bit48.A1 and Bit63.A1, because the first segment /Bit60
		 * keeps the three apart. Declaring Bit60 after Bit63 does not change any path.
		 */
		public class A1 {
			/**
			 * Attended/unattended data
			 */
			public final static String AttendedTerminalData = "/Bit60/A1/AttendedTerminalData";
			/**
			 * Terminal location
			 */
			public final static String TerminalLocation = "/Bit60/A1/TerminalLocation";
			/**
			 * Cardholder Attendance
			 */
			public final static String CardholderAttendance = "/Bit60/A1/CardholderAttendance";
			/**
			 * Card presence indicator.
			 */
			public final static String CardPresentIndicator="/Bit60/A1/CardPresentIndicator";
			/**
			 * Cardholder-activated terminal information.
			 */
			public final static String CardholderActivatedTerminalInformation="/Bit60/A1/CardholderActivatedTerminalInformation";
			/**
			 * Terminal entry capability.
			 */
			public final static String TerminalEntryCapability="/Bit60/A1/TerminalEntryCapability";
		}
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 70.
	 */
	public class Bit70 {
		/**
		 * Network management information code.
		 */
		public final static String NetworkManagementInformationCode = "/Bit70/NetworkManagementInformationCode";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 71: message number security message counter.
	 */
	public class Bit71 {
		/**
		 * Message number security message counter.
		 */
		public final static String MessageNumberSecurityMessageCounter = "/Bit71/MessageNumberSecurityMessageCounter";
	}

	/**
	 * Fully qualified path names for transaction field values 
	 * relevant to value 90: original data elements.
	 */
	public class Bit90 {
		/** Original message type. */
		public final static String OriginalMessageType = "/Bit90/OriginalMessageType";
		/** Original trace number. */
		public final static String OriginalTraceNumber = "/Bit90/OriginalTraceNumber";
		/** Original transmission date and time. */
		public final static String OriginalTransmissionDateAndTime = "/Bit90/OriginalTransmissionDateAndTime";
		/** Filler. */
		public final static String Filler = "/Bit90/Filler";
	}
}
