/*
 * Turns the built-in V4 layout lines into a map from record type to descriptor. Each line is split
 * on spaces: the first three words give the name and the two header numbers, and the rest become
 * fields in the order written. That order must match the byte order in the record, because Record
 * reads the fields one after another.
 */
package cylazo.stdf4j;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds the STDF V4 record descriptors from the record layouts of the STDF V4 specification.
 * Each layout line is: name REC_TYP REC_SUB, then the fields as NAME:TYPE, where a k-array
 * is written NAME:TYPE[COUNT_FIELD].
 */
public final class RecordTypeParser {

	/**
	 * Every count field is listed before the arrays that use it, because Record looks up a count
	 * among the fields already read. A layout with only a name and numbers, such as EPS, yields a
	 * record with no fields.
	 */
	private static final String[] V4_LAYOUTS = {
		"FAR 0 10 CPU_TYPE:U*1 STDF_VER:U*1",
		"ATR 0 20 MOD_TIM:U*4 CMD_LINE:C*n",
		"MIR 1 10 SETUP_T:U*4 START_T:U*4 STAT_NUM:U*1 MODE_COD:C*1 RTST_COD:C*1 PROT_COD:C*1 BURN_TIM:U*2 CMOD_COD:C*1"
			+ " LOT_ID:C*n PART_TYP:C*n NODE_NAM:C*n TSTR_TYP:C*n JOB_NAM:C*n JOB_REV:C*n SBLOT_ID:C*n OPER_NAM:C*n"
			+ " EXEC_TYP:C*n EXEC_VER:C*n TEST_COD:C*n TST_TEMP:C*n USER_TXT:C*n AUX_FILE:C*n PKG_TYP:C*n FAMLY_ID:C*n"
			+ " DATE_COD:C*n FACIL_ID:C*n FLOOR_ID:C*n PROC_ID:C*n OPER_FRQ:C*n SPEC_NAM:C*n SPEC_VER:C*n FLOW_ID:C*n"
			+ " SETUP_ID:C*n DSGN_REV:C*n ENG_ID:C*n ROM_COD:C*n SERL_NUM:C*n SUPR_NAM:C*n",
		"MRR 1 20 FINISH_T:U*4 DISP_COD:C*1 USR_DESC:C*n EXC_DESC:C*n",
		"PCR 1 30 HEAD_NUM:U*1 SITE_NUM:U*1 PART_CNT:U*4 RTST_CNT:U*4 ABRT_CNT:U*4 GOOD_CNT:U*4 FUNC_CNT:U*4",
		"HBR 1 40 HEAD_NUM:U*1 SITE_NUM:U*1 HBIN_NUM:U*2 HBIN_CNT:U*4 HBIN_PF:C*1 HBIN_NAM:C*n",
		"SBR 1 50 HEAD_NUM:U*1 SITE_NUM:U*1 SBIN_NUM:U*2 SBIN_CNT:U*4 SBIN_PF:C*1 SBIN_NAM:C*n",
		"PMR 1 60 PMR_INDX:U*2 CHAN_TYP:U*2 CHAN_NAM:C*n PHY_NAM:C*n LOG_NAM:C*n HEAD_NUM:U*1 SITE_NUM:U*1",
		"PGR 1 62 GRP_INDX:U*2 GRP_NAM:C*n INDX_CNT:U*2 PMR_INDX:U*2[INDX_CNT]",
		"PLR 1 63 GRP_CNT:U*2 GRP_INDX:U*2[GRP_CNT] GRP_MODE:U*2[GRP_CNT] GRP_RADX:U*1[GRP_CNT]"
			+ " PGM_CHAR:C*n[GRP_CNT] RTN_CHAR:C*n[GRP_CNT] PGM_CHAL:C*n[GRP_CNT] RTN_CHAL:C*n[GRP_CNT]",
		"RDR 1 70 NUM_BINS:U*2 RTST_BIN:U*2[NUM_BINS]",
		"SDR 1 80 HEAD_NUM:U*1 SITE_GRP:U*1 SITE_CNT:U*1 SITE_NUM:U*1[SITE_CNT] HAND_TYP:C*n HAND_ID:C*n CARD_TYP:C*n"
			+ " CARD_ID:C*n LOAD_TYP:C*n LOAD_ID:C*n DIB_TYP:C*n DIB_ID:C*n CABL_TYP:C*n CABL_ID:C*n CONT_TYP:C*n"
			+ " CONT_ID:C*n LASR_TYP:C*n LASR_ID:C*n EXTR_TYP:C*n EXTR_ID:C*n",
		"WIR 2 10 HEAD_NUM:U*1 SITE_GRP:U*1 START_T:U*4 WAFER_ID:C*n",
		"WRR 2 20 HEAD_NUM:U*1 SITE_GRP:U*1 FINISH_T:U*4 PART_CNT:U*4 RTST_CNT:U*4 ABRT_CNT:U*4 GOOD_CNT:U*4"
			+ " FUNC_CNT:U*4 WAFER_ID:C*n FABWF_ID:C*n FRAME_ID:C*n MASK_ID:C*n USR_DESC:C*n EXC_DESC:C*n",
		"WCR 2 30 WAFR_SIZ:R*4 DIE_HT:R*4 DIE_WID:R*4 WF_UNITS:U*1 WF_FLAT:C*1 CENTER_X:I*2 CENTER_Y:I*2"
			+ " POS_X:C*1 POS_Y:C*1",
		"PIR 5 10 HEAD_NUM:U*1 SITE_NUM:U*1",
		"PRR 5 20 HEAD_NUM:U*1 SITE_NUM:U*1 PART_FLG:B*1 NUM_TEST:U*2 HARD_BIN:U*2 SOFT_BIN:U*2 X_COORD:I*2"
			+ " Y_COORD:I*2 TEST_T:U*4 PART_ID:C*n PART_TXT:C*n PART_FIX:B*n",
		"TSR 10 30 HEAD_NUM:U*1 SITE_NUM:U*1 TEST_TYP:C*1 TEST_NUM:U*4 EXEC_CNT:U*4 FAIL_CNT:U*4 ALRM_CNT:U*4"
			+ " TEST_NAM:C*n SEQ_NAME:C*n TEST_LBL:C*n OPT_FLAG:B*1 TEST_TIM:R*4 TEST_MIN:R*4 TEST_MAX:R*4"
			+ " TST_SUMS:R*4 TST_SQRS:R*4",
		"PTR 15 10 TEST_NUM:U*4 HEAD_NUM:U*1 SITE_NUM:U*1 TEST_FLG:B*1 PARM_FLG:B*1 RESULT:R*4 TEST_TXT:C*n"
			+ " ALARM_ID:C*n OPT_FLAG:B*1 RES_SCAL:I*1 LLM_SCAL:I*1 HLM_SCAL:I*1 LO_LIMIT:R*4 HI_LIMIT:R*4 UNITS:C*n"
			+ " C_RESFMT:C*n C_LLMFMT:C*n C_HLMFMT:C*n LO_SPEC:R*4 HI_SPEC:R*4",
		"MPR 15 15 TEST_NUM:U*4 HEAD_NUM:U*1 SITE_NUM:U*1 TEST_FLG:B*1 PARM_FLG:B*1 RTN_ICNT:U*2 RSLT_CNT:U*2"
			+ " RTN_STAT:N*1[RTN_ICNT] RTN_RSLT:R*4[RSLT_CNT] TEST_TXT:C*n ALARM_ID:C*n OPT_FLAG:B*1 RES_SCAL:I*1"
			+ " LLM_SCAL:I*1 HLM_SCAL:I*1 LO_LIMIT:R*4 HI_LIMIT:R*4 START_IN:R*4 INCR_IN:R*4 RTN_INDX:U*2[RTN_ICNT]"
			+ " UNITS:C*n UNITS_IN:C*n C_RESFMT:C*n C_LLMFMT:C*n C_HLMFMT:C*n LO_SPEC:R*4 HI_SPEC:R*4",
		"FTR 15 20 TEST_NUM:U*4 HEAD_NUM:U*1 SITE_NUM:U*1 TEST_FLG:B*1 OPT_FLAG:B*1 CYCL_CNT:U*4 REL_VADR:U*4"
			+ " REPT_CNT:U*4 NUM_FAIL:U*4 XFAIL_AD:I*4 YFAIL_AD:I*4 VECT_OFF:I*2 RTN_ICNT:U*2 PGM_ICNT:U*2"
			+ " RTN_INDX:U*2[RTN_ICNT] RTN_STAT:N*1[RTN_ICNT] PGM_INDX:U*2[PGM_ICNT] PGM_STAT:N*1[PGM_ICNT]"
			+ " FAIL_PIN:D*n VECT_NAM:C*n TIME_SET:C*n OP_CODE:C*n TEST_TXT:C*n ALARM_ID:C*n PROG_TXT:C*n"
			+ " RSLT_TXT:C*n PATG_NUM:U*1 SPIN_MAP:D*n",
		"BPS 20 10 SEQ_NAME:C*n",
		"EPS 20 20",
		"GDR 50 10 FLD_CNT:U*2 GEN_DATA:V*n[FLD_CNT]",
		"DTR 50 30 TEXT_DAT:C*n",
	};

	/**
	 * Only the static parse is used, so no instances are made.
	 */
	private RecordTypeParser() {
	}

	/**
	 * Builds a fresh map on every call, so each caller gets its own copy.
	 */
	public static HashMap<RecordType, RecordDescriptor> parse() {
		HashMap<RecordType, RecordDescriptor> records = new HashMap<RecordType, RecordDescriptor>();
		for (String layout : V4_LAYOUTS) {
			// Words must be separated by single spaces; an extra space would give an empty word
			// with no ":" part.
			String[] words = layout.split(" ");
			// The REC_TYP and REC_SUB numbers, e.g. 15 and 10 for PTR, form the map key.
			RecordType type = new RecordType(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
			ArrayList<RecordDescriptor.Field> fields = new ArrayList<RecordDescriptor.Field>();
			// Fields start at the fourth word.
			for (int i = 3; i < words.length; i++) {
				String[] nameType = words[i].split(":");
				String dataType = nameType[1];
				String countField = null;
				int p = dataType.indexOf('[');
				// E.g. "PMR_INDX:U*2[INDX_CNT]" gives name PMR_INDX, type U*2 and count field
				// INDX_CNT, while a plain "HEAD_NUM:U*1" keeps a null count field.
				if (p >= 0) {
					countField = dataType.substring(p + 1, dataType.length() - 1);
					dataType = dataType.substring(0, p);
				}
				fields.add(new RecordDescriptor.Field(nameType[0], dataType, countField));
			}
			// A repeated header pair would replace the earlier descriptor.
			records.put(type, new RecordDescriptor(type, words[0], fields));
		}
		return records;
	}
}
