#!/usr/bin/perl
# The operating-system helpers that the Java code runs as <tfaHome>/bin/tfaosutils.pl. Only the
# subcommands the daemon needs on a plain home are here: cp <from> <to file or directory> <1 keeps
# the mode of <from>, 0 does not> (util/FileHelper.copy), and those in their own blocks below.
use strict;
use warnings;
use File::Copy;
use File::Basename;

# Scanning (InstanceMonitor, util/Utilities.getOracleInstanceList): getOracleInstanceList prints
# the running database and ASM instances, one pmon process name a line (ora_pmon_<SID>,
# asm_pmon_<SID>), read from the process table.
if (($ARGV[0] // "") eq "getOracleInstanceList") {
    for my $cmdline (glob "/proc/[0-9]*/cmdline") {
        open(my $fh, "<", $cmdline) or next;
        my $argv0 = (split /\0/, (<$fh> // ""))[0] // "";
        close $fh;
        print "$argv0\n" if $argv0 =~ /^(ora|asm)_pmon_\S+$/;
    }
    exit 0;
}

my $cmd = shift @ARGV // "";

# ReceiverWebService (opt=file&stime=<time>): getfileoffset <file> <time> prints
# "<lines before>:<byte offset>" of the first line of <file> stamped at or after <time>
# (yyyyMMddHHmmss, more digits are ignored); the end of the file when there is none. A line's time
# is its "YYYY-MM-DD HH:MM:SS" (or with a T) or "Www Mmm DD HH:MM:SS YYYY" stamp; a line without
# one has the time of the line before it.
if ($cmd eq "getfileoffset") {
    my ($file, $stime) = @ARGV;
    my %mon; @mon{qw(Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec)} = (1 .. 12);
    my ($lines, $offset, $time) = (0, 0, "");
    open(my $fh, "<", $file) or die "getfileoffset $file: $!\n";
    while (my $line = <$fh>) {
        if ($line =~ /(\d{4})-(\d\d)-(\d\d)[ T](\d\d):(\d\d):(\d\d)/) {
            $time = "$1$2$3$4$5$6";
        } elsif ($line =~ /\w{3} (\w{3}) +(\d+) (\d\d):(\d\d):(\d\d) (\d{4})/ && $mon{$1}) {
            $time = sprintf("%04d%02d%02d%s%s%s", $6, $mon{$1}, $2, $3, $4, $5);
        }
        last if $time ne "" && $time ge substr($stime, 0, 14);
        $lines++;
        $offset += length($line);
    }
    print "$lines:$offset\n";
    exit 0;
}
if ($cmd eq "cp") {
    my ($from, $to, $keep) = @ARGV;
    $to = "$to/" . basename($from) if -d $to;
    copy($from, $to) or die "cp $from $to: $!\n";
    chmod((stat $from)[2] & 07777, $to) if ($keep // "0") eq "1";
} else {
    die "tfaosutils.pl: $cmd is not supported here\n";
}
