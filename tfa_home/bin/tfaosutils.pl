#!/usr/bin/perl
# The operating-system helpers that the Java code runs as <tfaHome>/bin/tfaosutils.pl. Only the
# subcommands the daemon needs on a plain home are here: cp <from> <to file or directory> <1 keeps
# the mode of <from>, 0 does not> (util/FileHelper.copy), and those in their own blocks below.
use strict;
use warnings;
use File::Copy;
use File::Basename;
use File::Find;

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
# Access checks (util/FileHelper.getFileOwner: NonRootMessageHandler's directory commands,
# TFAAccessManager): getfileowner <path> prints the user name of the owner of <path>.
if ($cmd eq "getfileowner") {
    my @st = stat($ARGV[0]) or die "getfileowner $ARGV[0]: $!\n";
    print((getpwuid($st[4]))[0] // $st[4], "\n");
    exit 0;
}
# FileHelper.changePermission: chmod -perm=<octal mode>~~-path=<path>.
if ($cmd eq "chmod") {
    my %opt = map { /^-(\w+)=(.*)$/s ? ($1, $2) : () } split(/~~/, $ARGV[0] // "");
    chmod(oct($opt{perm}), $opt{path}) or die "chmod $ARGV[0]: $!\n";
    exit 0;
}
# Sizes and lists of a directory tree (regular files, links not followed):
# du <dir> prints the bytes of its files (FileHelper.sizeOfDirectory, PurgeTFACollections);
# countFilesInDirectory <dir> prints how many files it has, and createFileListFromDirectory <dir>
# <minutes> <list file> writes the paths of those changed since the last inventory, one a line
# (util/FileList, the inventory of a directory past fileCountInventorySwitch). The caller passes
# the minutes since the last inventory with both times cut to whole minutes, so that time lies
# less than <minutes> + 1 minutes back.
if ($cmd eq "du" || $cmd eq "countFilesInDirectory" || $cmd eq "createFileListFromDirectory") {
    my ($dir, $minutes, $list) = @ARGV;
    my ($bytes, $count, @paths) = (0, 0);
    find({ no_chdir => 1, wanted => sub {
        return unless -f $File::Find::name && !-l $File::Find::name;
        $bytes += -s _;
        $count++;
        push @paths, $File::Find::name if defined $list && -M _ < ($minutes + 1) / 1440;
    } }, $dir);
    if (defined $list) {
        open(my $out, ">", $list) or die "$list: $!\n";
        print $out "$_\n" for @paths;
        close $out;
    }
    print(($cmd eq "du" ? $bytes : $count), "\n");
    exit 0;
}
# getUncompressedSize <zip> prints the bytes of its entries unpacked, from unzip's listing
# (util/Utilities.getUnCompressedSize: a received collection's usage line on the receiver).
if ($cmd eq "getUncompressedSize") {
    open(my $ls, "-|", "unzip", "-l", $ARGV[0]) or die "unzip: $!\n";
    my $total;
    while (<$ls>) {
        $total = $1 if /^\s*(\d+)\s+\d+\s+files?\s*$/;
    }
    close $ls;
    print "$total\n" if defined $total;
    exit 0;
}
# df <dir> prints the size in KB of the file system that holds <dir>
# (receiver/RRepositoryManager.setRRepoQuotaVar, the receiver repository's quota).
if ($cmd eq "df") {
    open(my $df, "-|", "df", "-kP", $ARGV[0]) or die "df: $!\n";
    <$df>;
    my $size = (split " ", (<$df> // ""))[1];
    close $df;
    print "$size\n" if defined $size;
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
